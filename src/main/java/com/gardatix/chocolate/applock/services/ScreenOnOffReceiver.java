/*
 * Clears the lock service's appUnlocked flag on every broadcast it receives; the service registers
 * it for screen on and off.
 */
package com.gardatix.chocolate.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        Log.i("Screen on/off", action);

        AppOpenListenerService.appUnlocked = false;
    }

}
