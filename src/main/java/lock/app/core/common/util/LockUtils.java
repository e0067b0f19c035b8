/*
 * Reads and writes each lock setting through an AppPreferences instance that the caller passes in,
 * using one fixed key per setting, so a setting never stored reads back as an empty string or
 * false. A getter and its setter only need to agree on the key string. The fingerprint, relock and
 * vibration settings have setters here but no getters. The class also checks whether a service is
 * running by its simple class name, and starts the share chooser and the store listing for this
 * app.
 */
package lock.app.core.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.gardatix.chocolate.nm.nologic.AppUtils;

/**
 * The lock settings, each stored through AppPreferences under its own key, and the share and rate
 * actions of the home screen.
 */
public final class LockUtils {

    public static String getLockType(AppPreferences preferences) {
        return preferences.getString("LOCK_TYPE");
    }

    public static void setLockType(AppPreferences preferences, String lockType) {
        preferences.putString("LOCK_TYPE", lockType);
    }

    public static String getLockMode(AppPreferences preferences) {
        return preferences.getString("LOCK_MODE");
    }

    public static void setLockMode(AppPreferences preferences, String lockMode) {
        preferences.putString("LOCK_MODE", lockMode);
    }

    public static boolean isLockEnabled(AppPreferences preferences) {
        return preferences.getBoolean("LOCK_ENABLED");
    }

    public static void setLockEnabled(AppPreferences preferences, boolean enabled) {
        preferences.putBoolean("LOCK_ENABLED", enabled);
    }

    public static void setFingerprintEnabled(AppPreferences preferences, boolean enabled) {
        preferences.putBoolean("FINGERPRINT_ENABLED", enabled);
    }

    public static void setRelockPolicy(AppPreferences preferences, String policy) {
        preferences.putString("RELOCK_POLICY", policy);
    }

    public static void setVibrationEnabled(AppPreferences preferences, boolean enabled) {
        preferences.putBoolean("VIBRATION_ENABLED", enabled);
    }

    public static String getPin(AppPreferences preferences) {
        return preferences.getString("LOCK_PIN");
    }

    public static void setPin(AppPreferences preferences, String pin) {
        preferences.putString("LOCK_PIN", pin);
    }

    public static String getPattern(AppPreferences preferences) {
        return preferences.getString("LOCK_PATTERN");
    }

    public static void setPattern(AppPreferences preferences, String pattern) {
        preferences.putString("LOCK_PATTERN", pattern);
    }

    /**
     * serviceName is a simple class name, matched against the end of each running service's
     * class name.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String serviceName) {
        // On newer platform versions getRunningServices returns only the calling app's own
        // services, which is enough when the service being checked belongs to this app.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The leading dot stops a match on a longer class name that only ends the same way:
            // "LockService" matches "x.LockService" but not "x.AppLockService".
            if (service.service.getClassName().endsWith("." + serviceName)) {
                return true;
            }
        }
        return false;
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The link is built from the running app's own package name, so it always points at
        // whatever package this build is installed as.
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // A null title leaves the chooser with its default title.
        activity.startActivity(Intent.createChooser(share, null));
    }

    public static void rateApp(Activity activity) {
        AppUtils.openPlayStoreListing(activity);
    }
}
