/* Stand-in for DCloud's uni mini-program SDK (a host runtime, not served): see README. */
package io.dcloud.feature.sdk.Interface;

public interface IUniMPInitCallBack {
    void onInitFinished(boolean isSuccess);
}
