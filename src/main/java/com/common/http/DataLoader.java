/*
 * Central entry for network requests. Each start builds an HttpTask from the stored context,
 * records it under its TaskType and lets it call out on the one shared OkHttpClient, with results
 * going to the given TaskListener. It also reads single values back out of the JSON strings that
 * user info and settings are saved as.
 */
package com.common.http;

import android.content.Context;

import com.elmevia.model.SharedPreferenceHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Runs every request of the app as an HttpTask on one OkHttpClient.
 */
public class DataLoader {
    private static final DataLoader instance = new DataLoader();

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Map<TaskType, HttpTask> tasks = new ConcurrentHashMap<>();
    /**
     * Must be set through setContext before any task starts or any key is read, since both hand it
     * on.
     */
    private Context context;

    public static DataLoader getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void startTaskForResult(TaskType type, HashMap<String, Object> params, TaskListener listener) {
        HttpTask task = new HttpTask(context, type, listener, params);
        // Stored before the call starts so closeTaskWithType can reach it at once. A second start
        // of the same type replaces the entry, so closing then cancels only the newest.
        tasks.put(type, task);
        task.call(okHttpClient);
    }

    public void closeTaskWithType(TaskType type) {
        HttpTask task = tasks.remove(type);
        if (task != null) {
            task.cancel();
        }
    }

    public String getUsetInfoKey(String key) {
        return readKey(SharedPreferenceHandler.getUserInfo(context), null, key);
    }

    public String getSettingsKey(String key) {
        return readKey(SharedPreferenceHandler.getSetting(context), "settings", key);
    }

    public HashMap<String, Object> getUserSendPhoneCodeParams(String imageCode, String phone, String type) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("imgVerifyCode", imageCode);
        params.put("type", type);
        return params;
    }

    private static String readKey(String saved, String objectName, String key) {
        try {
            JSONObject json = new JSONObject(saved);
            if (objectName != null) {
                json = json.getJSONObject(objectName);
            }
            // Settings are looked up inside their "settings" object. A null or unparsable saved
            // string, or no such object, ends in the catch and gives null.
            return json.has(key) ? json.getString(key) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
