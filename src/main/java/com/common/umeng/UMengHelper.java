/*
 * Starts the analytics agent and registers the device for push, keeping the token that the push
 * service returns in the app's preferences.
 */
package com.common.umeng;

import android.content.Context;
import android.util.Log;

import com.elmevia.model.SharedPreferenceHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class UMengHelper {
    private static final String TAG = "UMengHelper";

    public static void initUMeng(Context context) {
        MobclickAgent.init(context);
    }

    /**
     * Registers for push; the device token becomes the umengRegistrar that requests send as XPS-PUSHID.
     */
    public static void init(final Context context) {
        PushAgent.getInstance(context).register(new PushAgent.RegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                // Saved under umengRegistrar, replacing any earlier token.
                SharedPreferenceHandler.saveUmengRegistrar(context, deviceToken);
            }

            @Override
            public void onFailure(String code, String message) {
                // A failed registration is only logged, so any token saved before stays in place.
                Log.w(TAG, "push register failed: " + code + " " + message);
            }
        });
    }
}
