/* Stand-in for Tencent's X5 web kernel (its loader downloads the kernel from Tencent at run time): see README. */
package com.tencent.smtt.sdk;

import android.content.Context;

/** There is no X5 core here: the init reports so, and the system WebView is used. */
public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void setDownloadWithoutWifi(boolean allowed) {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
