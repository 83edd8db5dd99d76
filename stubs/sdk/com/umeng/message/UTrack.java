/* Stand-in for Umeng push and analytics (a cloud service, not served): see README. */
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
