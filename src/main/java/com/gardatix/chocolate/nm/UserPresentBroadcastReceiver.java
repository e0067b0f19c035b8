package com.gardatix.chocolate.nm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports every screen on, screen off and user present broadcast to its callback.
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    public interface UserPresentCallback {
        void onUpdate();
    }

    public UserPresentCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback != null) {
            callback.onUpdate();
        }
    }
}
