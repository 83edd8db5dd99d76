/* Stand-in for DCloud's uni mini-program SDK (a host runtime, not served): see README. */
package io.dcloud.common.DHInterface;

public interface ICallBack {
    Object onCallBack(int pCode, Object pArgs);
}
