/* Stand-in for Umeng push and analytics (a cloud service, not served): see README. */
package com.umeng.message;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushAgent {
    public interface RegisterCallback {
        void onSuccess(String deviceToken);

        void onFailure(String code, String message);
    }

    private static final PushAgent instance = new PushAgent();
    private static final String deviceToken = UUID.randomUUID().toString().replace("-", "");

    /** The alias of each alias type, as the push service would hold it. */
    public final Map<String, String> aliases = new ConcurrentHashMap<>();

    public static PushAgent getInstance(Context context) {
        return instance;
    }

    public void onAppStart() {
    }

    public void register(RegisterCallback callback) {
        callback.onSuccess(deviceToken);
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliases.put(type, alias);
        callBack.onMessage(true, alias);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliases.remove(type);
        callBack.onMessage(true, alias);
    }
}
