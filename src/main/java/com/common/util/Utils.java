/*
 * Small helpers for text checks, version data and password hashing, plus the shared context that
 * init stores and ToastUtils reads.
 */
package com.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.zc.gdej.R;

public class Utils {
    static Context context;

    public static void init(Context context) {
        Utils.context = context;
    }

    public static String getUserAgent(Context context) {
        // With version code 12 on Android 13 this gives "gdej/12 (Android 13; <model>)".
        return "gdej/" + getVersionNumber(context) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static boolean isTextEmpty(String text) {
        // True only for null or zero length; a string of spaces counts as text.
        return TextUtils.isEmpty(text);
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True when the text holds something other than blanks or the word "null".
     */
    public static boolean checkStringRealNUll(String text) {
        return text != null && text.trim().length() > 0 && !"null".equalsIgnoreCase(text.trim());
    }

    public static int getVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name reports version 0.
            return 0;
        }
    }

    public static boolean isMobileNO(String mobile) {
        // matches needs the whole string to be a 1 followed by ten more digits, so 12345678901
        // passes while 2345678901 fails.
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /**
     * The rule that R.string.password_tips tells the user: 6 to 16 letters and digits, both kinds.
     */
    public static boolean isPwdAvailable(String password) {
        // abc123 passes. abcdef has no digit and abc_123 has an underscore, so both fail.
        return password != null && password.matches("(?=.*\\d)(?=.*[A-Za-z])[A-Za-z\\d]{6,16}");
    }

    public static String encryptionPassword(String password) {
        return MD5.getStringMD5String(password);
    }
}
