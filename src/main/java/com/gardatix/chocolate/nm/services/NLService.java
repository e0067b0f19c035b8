/*
 * Mirrors posted status bar notifications into floating heads by packing each one's text, title,
 * people and intent into an Intent for ChatHeadService, and can also forward clipboard text the
 * same way. onNotificationPosted filters by mute state, clearability, showWhen and the muted and
 * blocked package maps from NotificationDatabase. Unless notifications are kept, it then plays the
 * notification's sound and cancels the system copy, or queues it in pendingNotifications while the
 * screen is off. The queue is flushed by onListenerConnected and by the screen receiver's onUpdate
 * callback. EventBus messages request single or bulk cancels, and removals are posted back when
 * notifications are kept.
 */
package com.gardatix.chocolate.nm.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.Keep;

import com.gardatix.chocolate.nm.UserPresentBroadcastReceiver;
import com.gardatix.chocolate.nm.db.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.NheadConstants;
import com.gardatix.chocolate.nm.nologic.NotificationHolders;
import com.gardatix.chocolate.nm.nologic.NotificationItem;
import com.gardatix.chocolate.nm.nologic.Prefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the UserPresentCallback of the receiver it registers, so screen and user-present
 * broadcasts come back here as onUpdate.
 */
public class NLService extends NotificationListenerService implements UserPresentBroadcastReceiver.UserPresentCallback {

    /**
     * Static and shared by every instance. Being a LinkedHashMap, its first key is always the
     * oldest insertion, which the eviction in onNotificationPosted relies on. Only notifications
     * carrying wearable extensions are stored.
     */
    public static Map<String, StatusBarNotification> notificationsByKey = new LinkedHashMap<>();
    /**
     * Notifications posted while the screen was off whose system copies still need cancelling. It
     * is filled by onNotificationPosted and emptied by cancelPendingNotifications.
     */
    public static List<StatusBarNotification> pendingNotifications = new ArrayList<>();
    private String logTag = getClass().getSimpleName();
    private Prefs preferences;
    private UserPresentBroadcastReceiver userPresentReceiver;
    /**
     * Supplies the muted and blocked package maps. Only their keys are consulted, once per posted
     * notification.
     */
    private NotificationDatabase notificationRules;
    /**
     * Kept so the same listener instance can be removed later. It is null until watchClipboard
     * first registers one.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    /**
     * Synchronized on the service, so overlapping calls from onListenerConnected and onUpdate run
     * one after the other. The one-second sleep blocks whichever thread called in.
     */
    private synchronized void cancelPendingNotifications() {
        boolean isMute = false;
        try {
            isMute = preferences.getBoolean(AppUtils.keyIsMute);
            // If reading the preference throws, isMute stays false and the sleep is skipped.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The initial true is always overwritten by the PowerManager query below.
        boolean isScreenOnOrUnlocked = true;

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Below API 20 only isScreenOn exists; from 20 on isInteractive is used.
        isScreenOnOrUnlocked =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? pm.isScreenOn() : pm.isInteractive();


        // All three conditions must hold. If any fails, the list is left intact so a later call
        // can still cancel it; for example, with the screen off nothing is cancelled and the
        // entries stay queued.
        if (isScreenOnOrUnlocked && !isMute &&
                !preferences.getBoolean(NheadConstants.KEEP_NOTIFICATIONS_KEY)) {
            try {

                // Below Lollipop a notification is identified by package, tag and id; from
                // Lollipop on, its key is used.
                for (StatusBarNotification sbn : pendingNotifications) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getPackageName(),sbn.getTag(),sbn.getId());
                    } else {
                        cancelNotification(sbn.getKey());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when a cancel throws partway through, so entries after the failing one
                // are dropped rather than retried.
                pendingNotifications.clear();
            }
        }

    }


    /**
     * Called from onCreate and from every onStartCommand. Removing before adding means repeated
     * calls leave at most one listener registered, and turning the preference off removes it. Any
     * failure is only printed.
     */
    private void watchClipboard() {
        try {
            final boolean copyHead = preferences.getBoolean(NheadConstants.COPY_HEAD_ENABLED_KEY);
            final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (copyHead) {
                clipboardManager.removePrimaryClipChangedListener(clipListener);
                clipboardManager.addPrimaryClipChangedListener(clipListener = new android.content.ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        // The preference is read again on each clip change, so switching it off
                        // stops forwarding even before watchClipboard runs again.
                        if (preferences.getBoolean(NheadConstants.COPY_HEAD_ENABLED_KEY)) {
                            String clipboardCheck = "";
                            try {
                                // If there is no clip or its first item has no text, the exception
                                // leaves clipboardCheck as an empty string, and the head is still
                                // started with empty ticker text.
                                clipboardCheck =
                                        clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(getApplicationContext(), ChatHeadService.class);
                            intent.putExtra(AppUtils.tagTest, false);
                            intent.putExtra("ticker_text", clipboardCheck.trim());
                            intent.putExtra("notification_title", "Clipboard");
                            intent.putExtra("package_name", getApplicationContext().getPackageName());
                            // The package name is this app's own, and the id is the constant
                            // COPY_ACTION instead of a system notification id.
                            intent.putExtra("notification_id", NheadConstants.COPY_ACTION);
                            intent.putExtra("post_time", Calendar.getInstance().getTimeInMillis());

                            startService(intent);
                        }
                    }
                });
            } else {
                clipboardManager.removePrimaryClipChangedListener(clipListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpdate() {
        Log.i(logTag, "onUpdate");
        NLService.this.cancelPendingNotifications();
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            if (preferences == null) {
                preferences = Prefs.getInstance(this);
            }
            preferences.putBoolean("HAS_NOTIFICATION_ACCESS", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = Prefs.getInstance(this);
        notificationRules = new NotificationDatabase(this);
        EventBus.getDefault().register(this);
        watchClipboard();
        userPresentReceiver = new UserPresentBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(userPresentReceiver, filter);
        userPresentReceiver.callback = NLService.this;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
        EventBus.getDefault().unregister(this);
        unregisterReceiver(userPresentReceiver);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
    }

    @Override
    public void onListenerConnected() {
        Log.i(logTag, "onListenerConnected");
        cancelPendingNotifications();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Keep
    public void onMessage(NotificationHolders.NotificationItemHolder notificationItemHolder) {
        NotificationItem item = notificationItemHolder.notificationItem;
        Log.i("key received from chat head service", item.packageName);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(item.packageName, item.tag, item.id);
        } else {
            cancelNotification(item.key);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Keep
    public void onMessage(NotificationHolders.PackageHolder notificationItemHolder) {
        cancelAllNotifications();
    }



    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Bundle extras = sbn.getNotification().extras;

        boolean isScreenOnOrUnlocked = true;

        Log.i(logTag, "**********  onNotificationPosted");
        Log.i("sbn: ", sbn.toString());
        // When muted, nothing happens at all: no head, no sound and no cancel.
        boolean isMute = preferences.getBoolean(AppUtils.keyIsMute);
        boolean ongoing = sbn.isOngoing();

        if (!isMute) {
            Intent i = new Intent(NLService.this, ChatHeadService.class);
            int tickerCount = 0;
            i.putExtra(AppUtils.tagTest, false);
            if (sbn.isClearable() && !ongoing) {
                StatusBarNotification notification = sbn;

                // Bundle.getBoolean yields false for a missing key, so a notification from another
                // package without this extra is also dropped.
                boolean showWhen = extras.getBoolean("android.showWhen");
                try {
                    // Notifications posted by this app itself skip the showWhen check.
                    if (!getApplicationContext().getPackageName().equals(notification.getPackageName())) {


                        if (!showWhen) {
                            Log.i("NLService", "showWhen is false, so returning");
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, Integer> blockedPackages = notificationRules.getBlockedPackages();
                // The value is false when the package is listed in getMutedPackages, and the
                // method then returns at once. Only packages absent from there continue.
                boolean isNotMuted = !notificationRules.getMutedPackages()
                                                                 .containsKey(notification.getPackageName());

                if (!isNotMuted) {
                    return;
                }

                // Packages present in getBlockedPackages are cancelled without showing a head.
                if (blockedPackages.containsKey(notification.getPackageName())) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                    } else {
                        cancelNotification(sbn.getKey());
                    }

                } else {
                    // Null is tested first because String.valueOf(null) gives "null", which would
                    // pass the emptiness check.
                    boolean hasTicker = notification.getNotification().tickerText != null &&
                    !AppUtils.isEmpty(String.valueOf(notification.getNotification()
                                          .tickerText));
                    if (hasTicker) {
                        i.putExtra("ticker_text", notification.getNotification().tickerText);
                        tickerCount = 1;

                    }

                    // Below Lollipop the key is the current time in milliseconds cast to int,
                    // which keeps only the low 32 bits and can be negative; for example,
                    // 1,700,000,000,000 becomes "-807049216".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        i.putExtra("notification_tag", notification.getTag());
                        i.putExtra("notification_id", notification.getId());

                        i.putExtra("notification_key", "" + (int) System.currentTimeMillis());

                    } else {
                        i.putExtra("notification_key", notification.getKey());
                    }
                    // Title, text, people and the identifying extras below are only added when
                    // extras is present.
                    if (extras != null) {
                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_TITLE))) {
                            i.putExtra("notification_title", extras.get(Notification.EXTRA_TITLE)
                                    .toString());
                        }
                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_TITLE_BIG))) {
                            i.putExtra("notification_title_big", extras.get(Notification.EXTRA_TITLE_BIG).toString());
                        }

                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_TEXT_LINES))) {
                            String smsBody = "";
                            // Lines are joined with a trailing newline each, so ["a", "b"] becomes
                            // "a\nb\n".
                            for (int i2 = 0; i2 < extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length; i2++) {
                                smsBody += extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[i2].toString();
                                smsBody += "\n";
                            }
                            i.putExtra("POSTS_COLUMN_EXTRA_LINESsd", smsBody);

                        }

                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_TEXT))) {
                            i.putExtra("notification_text",
                                    extras.get(Notification.EXTRA_TEXT).toString());
                        }
                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_SUB_TEXT))) {

                            i.putExtra("notification_subText", extras.get(Notification.EXTRA_SUB_TEXT).toString());
                        }
                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_INFO_TEXT))) {
                            i.putExtra("notification_infoText", extras.get(Notification.EXTRA_INFO_TEXT).toString());
                        }
                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_SUMMARY_TEXT))) {
                            i.putExtra("notification_summaryText", extras.get(Notification.EXTRA_SUMMARY_TEXT).toString());
                        }

                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_BIG_TEXT))) {
                            i.putExtra("notification_bigText", extras.get(Notification.EXTRA_BIG_TEXT).toString());
                        }
                        if (!AppUtils.isEmpty(extras.get(Notification.EXTRA_PEOPLE))) {
                            String smsBody = "";
                            // Each person is followed by ":separator:", so ["x", "y"] becomes
                            // "x:separator:y:separator:".
                            for (int in = 0; in < extras.getCharSequenceArray(Notification.EXTRA_PEOPLE).length; in++) {
                                smsBody += extras.getCharSequenceArray(Notification.EXTRA_PEOPLE)[in].toString();
                                smsBody += ":" + "separator" + ":";
                            }
                            i.putExtra("extra_people_ssd", smsBody);

                        }

                        i.putExtra("notification_tag", notification.getTag());
                        i.putExtra("package_name", notification.getPackageName());
                        i.putExtra("post_time", notification.getPostTime());

                        // Passes the notification's own PendingIntent along to ChatHeadService.
                        i.putExtra("content_intent", notification.getNotification().contentIntent);

                    }

                    // Always true: the ticker flag is either 0 or 1
                    if (tickerCount >= 0) {


                        i.putExtra("DONT_COUNT", false);

                        // ChatHeadService receives the head before the system copy may be
                        // cancelled below.
                        startService(i);




                        // Only notifications with wearable extensions on API 20 or higher are
                        // remembered in notificationsByKey.
                        if (extras.get("android.wearable.EXTENSIONS") != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                if (AppUtils.isPreLollipop()) {
                                    notificationsByKey.put(notification.getPackageName() + notification.getId() + notification.getTag(), notification);
                                } else {
                                    // With 31 entries the oldest is removed before the put, so a
                                    // new key brings the map back to 31 and it never grows past
                                    // that on this path.
                                    if (notificationsByKey.size() > 30) {
                                        notificationsByKey.remove(notificationsByKey.keySet().iterator().next());
                                    }
                                    notificationsByKey.put(notification.getKey(), notification);
                                }
                            }
                        }
                        // When notifications are kept, this method neither plays a sound nor
                        // cancels the system copy.
                        if (!preferences.getBoolean(NheadConstants.KEEP_NOTIFICATIONS_KEY)) {
                            boolean shouldMute = false;

                            // Stay silent while Do Not Disturb is restricting interruptions
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                NotificationManager notificationManager =
                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // ALARMS, NONE and PRIORITY all set shouldMute. ALL matches no
                                // branch, and neither does UNKNOWN, so in both of those cases the
                                // sound plays.
                                if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                                    shouldMute = true;
                                } else if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE) {
                                    shouldMute = true;
                                } else if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                                    if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                                        shouldMute = true;
                                    }
                                }
                            }

                            if (!shouldMute) {
                                // Plays the notification's own sound URI. When the notification
                                // has no sound, nothing plays.
                                Uri defaultSoundUri = notification.getNotification().sound;
                                if (defaultSoundUri != null) {
                                    Ringtone r = RingtoneManager.getRingtone(this, defaultSoundUri);
                                    if (r != null) {
                                        r.play();
                                    }
                                }

                            }

                            PowerManager pm =
                                    (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            isScreenOnOrUnlocked =
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? pm.isScreenOn() : pm.isInteractive();

                            // With the screen on, the system copy is cancelled at once. Otherwise
                            // it is queued until onUpdate or onListenerConnected flushes the
                            // queue.
                            if (isScreenOnOrUnlocked) {

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                                } else {

                                    cancelNotification(sbn.getKey());

                                }
                            } else {
                                pendingNotifications.add(sbn);
                            }


                        }
                    }
                }
            }
        }


    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        watchClipboard();

        return Service.START_STICKY;

    }



    @Override
    public boolean onUnbind(Intent intent) {
        try {
            if (preferences == null) {
                preferences = Prefs.getInstance(this);
            }
            preferences.putBoolean("HAS_NOTIFICATION_ACCESS", false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onUnbind(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(logTag, "********** onNOtificationRemoved " + sbn.toString());
        Log.i(logTag,
              "ID :" + sbn.getId() + 't' + sbn.getNotification().tickerText + 't' + sbn.getPackageName());
        if (preferences.getBoolean(NheadConstants.KEEP_NOTIFICATIONS_KEY)) {
            if (!AppUtils.isPreLollipop()) {
                super.onNotificationRemoved(sbn);
            }
            NotificationItem item =
                    new NotificationItem();
            // The item carries tag and id below Lollipop and the key otherwise, matching how
            // onMessage identifies notifications when cancelling them.
            if (AppUtils.isPreLollipop()) {
                item.tag = sbn.getTag();
                item.id = sbn.getId();

            } else {
                item.key = sbn.getKey();
            }
            item.packageName = sbn.getPackageName();

            NotificationHolders.NotificationHolder notificationHolder =
                    new NotificationHolders.NotificationHolder(item);

            EventBus.getDefault().post(notificationHolder);
        }
    }


}
