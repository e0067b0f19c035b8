/*
 * Foreground service that watches which app is in front and opens a PIN or pattern lock screen
 * when that app is locked. onCreate loads the locked-package map, starts a timer that posts a
 * check to the main thread every 100 ms, and registers a screen on/off receiver. onStartCommand
 * posts the required foreground notification. Each check asks UsageStatsManager for the most
 * recently used package in the last 10 seconds and looks it up in the map. Public static fields
 * carry state shared with activities and receivers: appUnlocked is cleared by screen events, by
 * the keyguard and by MainActivity, and lastPackage stops the lock from reopening while the same
 * locked app stays in front.
 */
package com.gardatix.chocolate.applock.services;

import static android.content.ContentValues.TAG;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;
import lock.app.core.common.util.LockedAppsDatabase;

import com.gardatix.chocolate.applock.activity.lock.FingerPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;
import com.gardatix.chocolate.applock.activity.main.MainActivity;
import com.gardatix.chocolate.nm.premium.R;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class AppOpenListenerService extends Service {
    /**
     * Filled from the database in onCreate. Only its keys are consulted here.
     */
    public static Map<String, Integer> lockedApps;
    /**
     * lockedPackage holds the latest locked app seen in front. lastPackage holds the locked app
     * last handled, or the last app that is neither locked nor this app. foregroundPackage holds
     * the latest poll result and may be null.
     */
    public static String lockedPackage = "";
    public static String lastPackage = "";
    public static String foregroundPackage = "";
    /**
     * While this is true, ALL_AT_ONCE mode lets locked apps open without a prompt. It is cleared
     * on service creation, screen events, the keyguard and MainActivity leaving the foreground.
     */
    public static boolean appUnlocked = false;
    /**
     * Replaced in onCreate; onDestroy cancels it and sets it to null.
     */
    private static Timer timer = new Timer();
    public Context context = null;
    /**
     * Created on the thread that constructs the service, the main thread, so every check runs
     * there one at a time instead of on the timer thread.
     */
    final Handler mainHandler = new Handler();
    private ScreenOnOffReceiver screenReceiver;
    private AppPreferences preferences;
    private LockedAppsDatabase lockRepository;

    private void createNotificationChannel() {
        // The channel id must match the id the builder uses in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ApzLock Service",
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void launchPatternLock() {
        Intent iLockScreen = new Intent(context, FingerPatternActivity.class);
        iLockScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        iLockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(iLockScreen);
    }

    /**
     * Picks the package with the largest getLastTimeUsed among the stats from the last 10000 ms.
     * Entries with equal times overwrite each other in the TreeMap, so the later one in the list
     * wins. Returns null when no stats come back, for example without usage access.
     */
    private String getForegroundApp() {
        String currentApp = null;
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        long prevTime = time - 10000;
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, prevTime, time);
        if (appList != null && appList.size() > 0) {
            // The most recently used entry is the app in the foreground
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : appList) {
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
            }
        }
        Log.e(TAG, "Current App in foreground is: " + currentApp);
        return currentApp;
    }

    public boolean checkForegroundApp() {
        foregroundPackage = getForegroundApp();
        if (lockedApps.containsKey(foregroundPackage)) {
            lockedPackage = foregroundPackage;
            return true;
        } else {
            // This app's own package never overwrites lastPackage. For example, with locked app A
            // in front, then this app's lock screen, then A again, lastPackage stays A, so no
            // second prompt appears.
            if (!context.getPackageName().equalsIgnoreCase(foregroundPackage)) {
                lastPackage = foregroundPackage;
            }
            return false;
        }
    }

    public void launchPinLock() {
        Intent iLockScreen = new Intent(getApplicationContext(), FingerPinActivity.class);
        iLockScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        iLockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(iLockScreen);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appUnlocked = false;
        Log.d(TAG, "Welcome to ApzLock");
        context = getApplicationContext();
        screenReceiver = new ScreenOnOffReceiver();
        lockRepository = new LockedAppsDatabase(context);
        preferences = AppPreferences.getInstance(getApplicationContext());
        lockedApps = lockRepository.getLockedApps();
        timer = new Timer();
        // The first check runs at once, then one every 100 ms.
        timer.schedule(foregroundTask, 0, 100);
        try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Screen on and off events clear appUnlocked through ScreenOnOffReceiver.
            registerReceiver(screenReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        timer = null;
        unregisterReceiver(screenReceiver);
        Toast.makeText(this, "ApzLock Stopped", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so
        // this intent always comes from a start call.
        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ApzLock Service")
                .setContentTitle("ApzLock Enabled")
                .setContentText(input)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent);


        Notification notification = notificationBuilder.build();

        // A service started with startForegroundService must call startForeground. Id 1 identifies
        // the ongoing notification.
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    // Polls the foreground app and shows the lock screen when a locked app is opened
    private TimerTask foregroundTask = new TimerTask() {
        @Override
        public void run() {
            // The timer thread only posts. The work runs on the main thread so that it can start
            // activities and show toasts.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);


                    // While the keyguard is up, appUnlocked is cleared, so ALL_AT_ONCE mode asks
                    // again after the device is unlocked.
                    if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                        AppOpenListenerService.appUnlocked = false;
                    }
                    long startTime = System.currentTimeMillis();
                    if (checkForegroundApp()) {
                        Log.i("Time", "1st time " + String.valueOf(System.currentTimeMillis() - startTime));
                        // Skips an app that was already handled, or this app itself if it is
                        // listed. Otherwise lastPackage is set first, so the next 100 ms poll does
                        // not open a second lock screen for the same app.
                        if (lockedPackage.equalsIgnoreCase(lastPackage)
                                || lockedPackage.equalsIgnoreCase(context.getPackageName())) {
                            return;
                        } else {
                            lastPackage = lockedPackage;
                        }

                        String lockMode = LockUtils.getLockMode(preferences);
                        String lockType = LockUtils.getLockType(preferences);


                        // ALL_AT_ONCE prompts only while appUnlocked is false. LOCK_AFTER_EXIT
                        // prompts each time a locked app comes to the front after a different one.
                        // Any other mode or type, such as LOCKTYPE_SET_NONE, opens nothing, but
                        // lastPackage has already been updated.
                        if ((lockMode.equals("ALL_AT_ONCE") && !appUnlocked)) {

                            if (lockType.equals("LOCKTYPE_PIN")) {
                                Log.i("Time", "2nd time " + String.valueOf(System.currentTimeMillis() - startTime));
                                launchPinLock();
                            } else if (lockType.equals("LOCKTYPE_PATTERN")) {
                                Log.i("Time", "2nd time " + String.valueOf(System.currentTimeMillis() - startTime));
                                launchPatternLock();
                            }
                        } else if (lockMode.equals("LOCK_AFTER_EXIT")) {
                            if (lockType.equals("LOCKTYPE_PIN")) {
                                Log.i("Time", "2nd time " + String.valueOf(System.currentTimeMillis() - startTime));
                                launchPinLock();
                            } else if (lockType.equals("LOCKTYPE_PATTERN")) {
                                Log.i("Time", "2nd time " + String.valueOf(System.currentTimeMillis() - startTime));
                                launchPatternLock();
                            }
                        }

                    }
                }
            });
        }
    };

}
