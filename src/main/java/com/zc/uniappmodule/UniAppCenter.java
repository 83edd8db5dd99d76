/*
 * Single shared wrapper whose methods pass their arguments straight to the UniMPSDK instance, so
 * callers reach the mini-program SDK through one place.
 */
package com.zc.uniappmodule;

import android.content.Context;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.Interface.IMenuButtonClickCallBack;
import io.dcloud.feature.sdk.Interface.IUniMPInitCallBack;
import io.dcloud.feature.sdk.UniMPSDK;

/**
 * The app's own entry to the uni mini-program SDK.
 */
public class UniAppCenter {
    private static final UniAppCenter instance = new UniAppCenter();

    public static UniAppCenter getInstance() {
        return instance;
    }

    public void initialize(Context context, DCSDKInitConfig config, IUniMPInitCallBack callBack) {
        UniMPSDK.getInstance().initialize(context, config, callBack);
    }

    public void setDefMenuButtonClickCallBack(IMenuButtonClickCallBack callBack) {
        // Sets the SDK-wide default handler for the menu button.
        UniMPSDK.getInstance().setDefMenuButtonClickCallBack(callBack);
    }

    public boolean isExistsApp(String appid) {
        // Asks the SDK whether a mini program with this appid is present.
        return UniMPSDK.getInstance().isExistsApp(appid);
    }

    public void releaseWgtToRunPathFromPath(String appid, String wgtName, String wgtPath, ICallBack callBack) {
        // Forwards to the SDK's releaseWgtToRunPath with the same four arguments in the same
        // order.
        UniMPSDK.getInstance().releaseWgtToRunPath(appid, wgtName, wgtPath, callBack);
    }
}
