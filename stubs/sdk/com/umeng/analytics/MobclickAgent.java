/* Stand-in for Umeng push and analytics (a cloud service, not served): see README. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
