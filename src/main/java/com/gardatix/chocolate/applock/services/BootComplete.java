/*
 * On receiving the broadcast, starts the lock service as a foreground service, but only if the
 * lock is enabled in preferences, passing the same notification text MainActivity uses.
 */
package com.gardatix.chocolate.applock.services;

import androidx.core.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;

public class BootComplete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        if (LockUtils.isLockEnabled(preferences)) {
            Intent serviceIntent = new Intent(context, AppOpenListenerService.class);
            serviceIntent.putExtra("inputExtra", "ApzLock is Running");
            ContextCompat.startForegroundService(context, serviceIntent);

        }

    }
}
