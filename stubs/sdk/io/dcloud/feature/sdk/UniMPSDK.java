/* Stand-in for DCloud's uni mini-program SDK (a host runtime, not served): see README. */
package io.dcloud.feature.sdk;

import android.content.Context;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.feature.sdk.Interface.IMenuButtonClickCallBack;
import io.dcloud.feature.sdk.Interface.IUniMPInitCallBack;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UniMPSDK {
    private static final UniMPSDK instance = new UniMPSDK();

    private Context context;
    public DCSDKInitConfig config;
    private IMenuButtonClickCallBack menuButtonClickCallBack;

    public static UniMPSDK getInstance() {
        return instance;
    }

    public void initialize(Context context, DCSDKInitConfig config, IUniMPInitCallBack callBack) {
        this.context = context;
        this.config = config;
        callBack.onInitFinished(true);
    }

    public void setDefMenuButtonClickCallBack(IMenuButtonClickCallBack callBack) {
        menuButtonClickCallBack = callBack;
    }

    /** The host's part: the user pressed the capsule menu item with this id. */
    public void pressMenuItem(String appid, String id) {
        menuButtonClickCallBack.onClick(appid, id);
    }

    private File runPath(String appid) {
        return new File(context.getFilesDir(), "unimp/" + appid);
    }

    public boolean isExistsApp(String appid) {
        String[] files = runPath(appid).list();
        return files != null && files.length > 0;
    }

    /** Copies the wgt package into the run path; the callback gets 1 on success, -1 with the reason. */
    public void releaseWgtToRunPath(String appid, String wgtName, String wgtPath, ICallBack callBack) {
        try {
            runPath(appid).mkdirs();
            Files.copy(new File(wgtPath).toPath(), new File(runPath(appid), wgtName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            callBack.onCallBack(1, null);
        } catch (Exception e) {
            callBack.onCallBack(-1, e.toString());
        }
    }
}
