/*
 * Static helpers shared by the notification screens, grouped around four jobs. They identify a
 * notification on either side of Lollipop, using package, id and tag before it and the system key
 * from it on. They check the draw-over-other-apps permission, with a reflective app-op fallback.
 * They read and seed settings through the `Prefs` singleton. They launch intents, dialogs and a
 * test notification. `getNotificationKey` produces the string that `NotificationAdapter2` uses to
 * look up the live `StatusBarNotification` in `NLService.notificationsByKey`.
 */
package com.gardatix.chocolate.nm.nologic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gardatix.chocolate.nm.App;
import com.gardatix.chocolate.nm.premium.R;
import com.gardatix.chocolate.nm.services.MusicHeadService;

import java.lang.reflect.Method;

public final class AppUtils {

    public static String keyScreenWidth = "SCREEN_WIDTH";
    public static String keyScreenHeight = "SCREEN_HEIGHT";
    public static String keyShowOnLockScreen = "SHOW_ON_LOCK_SCREEN";
    public static String keyHasActions = "has_actions";
    public static String prefixRam = "ram";
    public static String keyIsMute = "IS_MUTE";
    public static String tagTest = "test";
    public static String logPrefix = "nhead";

    /**
     * Before Lollipop, two items match when package, id and tag agree, and `TextUtils.equals` lets
     * two null tags match. From Lollipop on, only the key is compared. A null package or key on
     * the first item throws a `NullPointerException`, which is caught and reported as "not the
     * same".
     */
    public static boolean isSameNotification(NotificationItem item, NotificationItem item2) {

        boolean sameNotification = false;
        try {
            if (isPreLollipop()) {
                if (item.packageName.equals(item2.packageName) && item.id == item2.id && TextUtils.equals(item.tag, item2.tag)) {
                    sameNotification = true;
                }
            } else {
                if (item.key.equals(item2.key)) {
                    sameNotification = true;
                }
            }
        } catch (NullPointerException nullPointerEx) {
            nullPointerEx.printStackTrace();
        }
        return sameNotification;
    }

    public static String getNotificationKey(NotificationItem notification) {
        // Before Lollipop the key is plain string concatenation, so package "a.b", id 7 and a null
        // tag give "a.b7null". From Lollipop on, the system key is returned unchanged.
        String notificationKey = isPreLollipop() ? notification.packageName + notification.id + notification.tag : notification.key;
        return notificationKey;
    }

    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static void showAlert(Context context, String title, String content) {

        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(title)
                .setContentText(content)
                .setConfirmText("Ok")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();

    }

    /**
     * Null counts as empty, and so does any `CharSequence` (including `String` and
     * `SpannableString`) whose text is empty. Any other object type is never empty, so an
     * `Integer` 0 returns false.
     */
    public static boolean isEmpty(Object obj) {

        boolean isEmpty = false;

        if (obj == null) {
            isEmpty = true;
        } else if (obj instanceof String && ((String) obj).isEmpty()) {
            isEmpty = true;
        } else if (obj instanceof SpannableString && obj.toString().isEmpty()) {
            isEmpty = true;
        } else if (obj instanceof CharSequence) {
            if (obj.toString().isEmpty()) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    @SuppressLint("NewApi")
    public static boolean canDrawOverlay(Context context) {
        // Below Lollipop no check is made and overlay drawing is assumed to be allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return true;

        boolean has;
        try {
            // `Settings.canDrawOverlays` only exists from API 23. On 21–22 the call throws
            // `NoSuchMethodError`, which routes to the reflective app-op check instead.
            has = Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError ex) {
            has = checkOverlayOp(context);
        }

        return has;
    }

    // queries the overlay app-op (24) through reflection
    private static boolean checkOverlayOp(Context context) {
        // Any reflection or lookup failure is swallowed and leaves the result false. Only
        // `MODE_ALLOWED` counts as granted; default, ignored or errored modes do not.
        boolean result = false;
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            result = mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
        }
        return result;
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates, so 3 dp at density 1.5 gives 4.5, which becomes 4 px, while 10 dp
        // gives 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isPremium() {
        // Premium is decided only by comparing the running package name with the fixed premium
        // package id.
        return App.getInstance().getPackageName().equals("com.gardatix.chocolate.nm.premium");
    }

    /**
     * With null prefs the medium alpha is returned and nothing is written.
     */
    public static int getPreferredMode(Prefs prefs) {

        int preferredAlpha = NheadConstants.ALPHA_MEDIUM;

        if (prefs == null) {
            return preferredAlpha;
        }

        // Seeds the key on first use. Without this, `getInt` would fall back to its default of 0
        // for an unset key instead of the medium alpha.
        if (!prefs.preferences.contains(NheadConstants.ALPHA_INACTIVE_KEY)) {
            prefs.putInt(NheadConstants.ALPHA_INACTIVE_KEY, NheadConstants.ALPHA_MEDIUM);
        }

        preferredAlpha = prefs.getInt(NheadConstants.ALPHA_INACTIVE_KEY);

        return preferredAlpha;
    }

    public static void openPlayStoreListing(Activity activity) {
        Intent launchbrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + App.getInstance().getPackageName()));
        activity.startActivity(launchbrowser);
    }


    public static void openTutorialVideo(Activity activity) {

        String tutorialUrl = "https://youtu.be/i_OU-wjSxhM";

        Intent launchbrowser = new Intent(Intent.ACTION_VIEW,
                Uri.parse(tutorialUrl));
        activity.startActivity(launchbrowser);
    }

    /**
     * Starts `MusicHeadService` on every call, before the opt-out flag is consulted. The flag only
     * suppresses the tip dialog.
     */
    public static void showMusicTip(final Context context) {

        boolean doNotShowAgain = Prefs.getInstance(context).getBoolean("DONOT_SHOW_MUSIC_TIP");

        context.startService(new Intent(context, MusicHeadService.class));

        if (doNotShowAgain) {
            return;
        }

        final Dialog dialog = new Dialog(context);

        //for hiding default title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        //noinspection ConstantConditions
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        //set up position
        //noinspection ConstantConditions
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        // The tip sits 100 px to the right of the stored head position. For example, HEAD_POS_XM
        // 50 and HEAD_POS_YM 0 give x 150 and y 300.
        wmlp.x = Prefs.getInstance(context).getInt("HEAD_POS_XM") + 100;   //x position
        wmlp.y = Prefs.getInstance(context).getInt("HEAD_POS_YM");   //y position

        // A y of 0 is also what `getInt` returns for a never-saved position, so both cases fall
        // back to 300.
        if (wmlp.y == 0) {
            wmlp.y = 300;
        }

        dialog.setContentView(R.layout.popup_music_tip);

        dialog.show();

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CheckBox doNotShowAgain = dialog.findViewById(R.id.do_not_show_again);

                // The opt-out is saved only when OK is pressed with the box checked. Dismissing by
                // back or by an outside touch saves nothing.
                if (doNotShowAgain.isChecked()) {
                    Prefs.getInstance(context).putBoolean("DONOT_SHOW_MUSIC_TIP", true);
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Launches one fixed music app and then broadcasts a "togglepause" service command. If that
     * app has no launch intent, only a toast is shown.
     */
    public static void playPauseMusic(Context context) {
        String mPackage = "com.google.android.music";

        Intent launchGooglePlayIntent = context.getPackageManager()
                .getLaunchIntentForPackage(mPackage);

        if (launchGooglePlayIntent != null) {

            context.startActivity(launchGooglePlayIntent);

            String actionToSend = "togglepause";
            Intent intent = new Intent("com.android.music.musicservicecommand");

            intent.putExtra("command", actionToSend);
            context.sendBroadcast(intent);
        } else {
            Toast.makeText(context, "Google play music app is not found...", Toast.LENGTH_LONG).show();
        }
    }

    public static void showTestNotification(Context context) {

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentTitle("Testing");
        builder.setContentText("All your notifications appear here");
        builder.setSubText("If u can't see in nhead,then problem is in setup");
        builder.setTicker("Test Notification");
        builder.setSmallIcon(R.mipmap.icon);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        // The id comes from the clock cast to int, keeping the low 32 bits. Calls milliseconds
        // apart therefore get different ids, so repeated tests stack rather than replace each
        // other.
        mNotifyMgr.notify((int) System.currentTimeMillis(), notification);
    }


    public static void sendFeedbackMail(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "nHead: Bug/Feedback");
        // This later `setType` call replaces "application/text", so the chooser receives an intent
        // typed image/jpeg.
        emailIntent.setType("image/jpeg");

        context.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
    }

}
