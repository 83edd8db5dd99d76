/* Stand-in for DCloud's uni mini-program SDK (a host runtime, not served): see README. */
package io.dcloud.feature.sdk.Interface;

/** A started mini-program, as the SDK hands it out. */
public interface IUniMP {
    boolean isRuning();

    void closeUniMP();
}
