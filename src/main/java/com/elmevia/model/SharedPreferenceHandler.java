/*
 * Reads and writes the app's stored state, such as tokens, user info, settings, login params,
 * consent and cache time, all as keys of the private preferences file "gdej". String values share
 * one save and get pair. Every write uses apply, so later reads in the process see the new value
 * at once while the disk write happens in the background.
 */
package com.elmevia.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.module.user_module.LoginParamsItem;

/**
 * Everything the app keeps, in one preferences file.
 */
public class SharedPreferenceHandler {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("gdej", Context.MODE_PRIVATE);
    }

    private static void save(Context context, String key, String value) {
        // Saving null removes the key, since putString with null acts as remove, so writing a null
        // token clears it.
        preferences(context).edit().putString(key, value).apply();
    }

    private static String get(Context context, String key) {
        // Null when the key was never written or was removed.
        return preferences(context).getString(key, null);
    }

    public static void removeAllSharedPreference(Context context) {
        // Clears every key in the file, including privacy consent, tokens and login params.
        preferences(context).edit().clear().apply();
    }

    /** A login saves that the user has read the privacy terms: the same consent as agreeing to them. */
    public static void saveReadPrivacy(Context context, boolean read) {
        // Read and agreed share one boolean, so either call overwrites what the other stored.
        savePrivacy(context, read);
    }

    public static void savePrivacy(Context context, boolean agree) {
        preferences(context).edit().putBoolean("privacy", agree).apply();
    }

    public static boolean getPrivacy(Context context) {
        return preferences(context).getBoolean("privacy", false);
    }

    public static void saveAutoCleanCache(Context context, long time) {
        preferences(context).edit().putLong("autoCleanCache", time).apply();
    }

    public static long getAutoCleanCache(Context context) {
        // -1 means no time was ever saved.
        return preferences(context).getLong("autoCleanCache", -1L);
    }

    public static void saveLoginParams(Context context, LoginParamsItem item) {
        // A third-party login with null userAccount and userPassword removes those keys, because
        // putString with null acts as remove; userType is always written.
        preferences(context).edit()
                .putString("unionid", item.unionid)
                .putString("thirdType", item.thirdType)
                .putString("userAccount", item.userAccount)
                .putString("userPassword", item.userPassword)
                .putInt("userType", item.userType)
                .apply();
    }

    public static LoginParamsItem getLoginParamsItem(Context context) {
        SharedPreferences preferences = preferences(context);
        // Null only when neither an account key nor a unionid key exists. A third-party login that
        // kept only unionid still yields an item, with null account fields.
        if (!preferences.contains("userAccount") && !preferences.contains("unionid")) {
            return null;
        }
        LoginParamsItem item = new LoginParamsItem();
        item.unionid = preferences.getString("unionid", null);
        item.thirdType = preferences.getString("thirdType", null);
        item.userAccount = preferences.getString("userAccount", null);
        item.userPassword = preferences.getString("userPassword", null);
        item.userType = preferences.getInt("userType", 0);
        return item;
    }

    public static void saveAdvertisePath(Context context, String md5) {
        // Stores the MD5 of the launch image's URL as AdvertiseLoader saves it, not a file path.
        save(context, "advertise", md5);
    }

    public static String getAdvertisePath(Context context) {
        return get(context, "advertise");
    }

    public static void saveCASToken(Context context, String token) {
        save(context, "casToken", token);
    }

    public static String getCASToken(Context context) {
        return get(context, "casToken");
    }

    public static void saveXPSUserId(Context context, String userId) {
        save(context, "xpsUserId", userId);
    }

    public static String getXPSUserId(Context context) {
        return get(context, "xpsUserId");
    }

    public static void saveXPSToken(Context context, String token) {
        save(context, "xpsToken", token);
    }

    public static String getXPSToken(Context context) {
        return get(context, "xpsToken");
    }

    public static void saveUmengRegistrar(Context context, String deviceToken) {
        // Written by the push registration callback in UMengHelper.
        save(context, "umengRegistrar", deviceToken);
    }

    public static String getUmengRegistrar(Context context) {
        return get(context, "umengRegistrar");
    }

    public static void saveUserInfo(Context context, String userInfo) {
        // DataLoader.getUsetInfoKey reads keys at the top level of this JSON string.
        save(context, "userInfo", userInfo);
    }

    public static String getUserInfo(Context context) {
        return get(context, "userInfo");
    }

    public static void saveSetting(Context context, String settings) {
        // Settings are kept as one JSON string; DataLoader.getSettingsKey parses it and looks
        // inside its "settings" object.
        save(context, "settings", settings);
    }

    public static String getSetting(Context context) {
        return get(context, "settings");
    }

    public static void saveLoginResult(Context context, String result) {
        save(context, "loginResult", result);
    }

    public static void saveDictionary(Context context, String dictionary) {
        save(context, "dictionary", dictionary);
    }

    public static void saveMsgNotify(Context context, String counts) {
        save(context, "msgNotify", counts);
    }

    public static void saveMallUnread(Context context, String counts) {
        save(context, "mallUnread", counts);
    }

    public static void saveAppMenuBarMsg(Context context, String updateTime, String menuBar) {
        // One edit writes both keys, so the time and the menu bar change together.
        preferences(context).edit().putString("appMenuBarTime", updateTime).putString("appMenuBar", menuBar).apply();
    }
}
