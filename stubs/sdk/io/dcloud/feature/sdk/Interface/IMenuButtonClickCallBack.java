/* Stand-in for DCloud's uni mini-program SDK (a host runtime, not served): see README. */
package io.dcloud.feature.sdk.Interface;

/** Called when an item of the capsule menu is pressed. */
public interface IMenuButtonClickCallBack {
    void onClick(String appid, String id);
}
