/*
 * Shared base for the app's screens. It loads preferences, opens the locked-apps database and
 * walks the user through the permissions the lock needs. checkPermissions is the single entry
 * point: on devices matching the manufacturer check, without the stored autostart flag, it shows
 * the autostart dialog; otherwise it shows the usage-access dialog if usage stats access is
 * missing. Each dialog either opens a settings screen for a result or finishes the activity.
 * onActivityResult calls checkPermissions again for those request codes, so the check repeats
 * until both conditions pass. initFirstRunSettings writes the default lock settings once, guarded
 * by a stored flag.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;
import lock.app.core.common.util.LockedAppsDatabase;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gardatix.chocolate.nm.premium.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so subclasses may read it only after calling super.onCreate.
     */
    protected AppPreferences preferences;
    private String tag = BaseActivity.class.getSimpleName();
    /**
     * A result carrying any of these request codes makes onActivityResult rerun checkPermissions.
     */
    private int checkRequestCode = 1000;
    private int autoStartRequestCode = 1002;
    private int usageAccessRequestCode = 1003;

    /**
     * Autostart is asked about first. Usage access is asked about only once the autostart flag is
     * stored or the device does not match, so at most one dialog opens per call.
     */
    private void checkPermissions() {
        boolean isPermissionGiven = preferences.getBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN");
        if (isXiaomiDevice() && !isPermissionGiven) {
            showAutoStartDialog();
        } else if (!hasUsageStatsPermission()) {

            showUsageAccessDialog();
        }
    }

    /**
     * Reads this package's app-ops mode for usage stats, and only MODE_ALLOWED counts as granted.
     * On API 19 and below, mode stays 0, which equals MODE_ALLOWED, so the result is true there. A
     * NameNotFoundException leaves the result false.
     */
    private boolean hasUsageStatsPermission() {
        boolean hasUsageStatsPermission = false;
        try {

            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            int mode = 0;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        info.uid, info.packageName);
            }
            hasUsageStatsPermission = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {

            Log.e(tag, e.getLocalizedMessage());
            e.printStackTrace();
        }
        return hasUsageStatsPermission;
    }

    /**
     * Both variants are non-cancelable, so the user must confirm or, on API 23 and above, press
     * exit.
     */
    private void showAutoStartDialog() {
        Dialog sweetAlertDialog;
        // Below API 23 the dialog only explains. Confirming stores the flag without opening any
        // settings screen, and the check moves on to usage access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//If version code below 23
            Log.i(tag, "openAutoStartRequestGuide");
            sweetAlertDialog = new SweetAlertDialog(BaseActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_required))
                    .setContentText(getString(R.string.autostart_permission_body))
                    .setConfirmText(getString(R.string.ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();

                            preferences.putBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN", true);
                            checkPermissions();
                        }
                    });
        } else {
            Log.i(tag, "openAutoStartRequestGuide");
            sweetAlertDialog = new SweetAlertDialog(BaseActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_required))
                    .setContentText(getString(R.string.autostart_request_body))
                    .setConfirmText(getString(R.string.proceed))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // openAutoStartSettings stores the flag before launching. If the
                            // screen is missing, the recheck after the catch therefore skips
                            // autostart and moves on to usage access.
                            try {
                                openAutoStartSettings();
                            } catch (ActivityNotFoundException ex) {

                                ex.printStackTrace();

                                checkPermissions();
                            }
                        }
                    })
                    .setCancelText(getString(R.string.exit))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // Exit closes the activity without storing the flag, so the same
                            // dialog appears on the next creation.
                            finish();
                        }
                    });
        }
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

    public void showUsageAccessDialog() {
        // Rechecks access itself, so calling this while access is already granted shows nothing.
        if (!hasUsageStatsPermission()) {

            Dialog sweetAlertDialog = new SweetAlertDialog(BaseActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_required))
                    .setContentText(getString(R.string.app_access_permission))
                    .setConfirmText(getString(R.string.proceed))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // The settings result returns with usageAccessRequestCode.
                            // onActivityResult then reruns checkPermissions, which shows this
                            // dialog again if access is still missing.
                            startActivityForResult(intent, usageAccessRequestCode);

                        }
                    })
                    .setCancelText(getString(R.string.exit))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // Finishing the activity is the only way past this dialog without
                            // granting access.
                            finish();
                        }
                    });

            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == checkRequestCode || requestCode == autoStartRequestCode || requestCode == usageAccessRequestCode) {
            checkPermissions();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before checkPermissions, which reads preferences.
        preferences = AppPreferences.getInstance(getApplicationContext());
        // The database is created here ahead of the permission check, and the reference is not
        // stored.
        new LockedAppsDatabase(getApplicationContext());

        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void initFirstRunSettings() {
        // The flag is written last, so these defaults apply only while it is unset.
        // LOCKTYPE_SET_NONE is what makes AuthBaseActivity ask the user for a lock type.
        if (!preferences.getBoolean("isNotFirstTime3")) {

            LockUtils.setLockType(preferences, "LOCKTYPE_SET_NONE");

            LockUtils.setLockMode(preferences, "LOCK_AFTER_EXIT");

            LockUtils.setLockEnabled(preferences, true);
            LockUtils.setFingerprintEnabled(preferences, false);

            LockUtils.setRelockPolicy(preferences, "APP_DEVICE_LOCKED_EXIT");

            LockUtils.setVibrationEnabled(preferences, false);

            preferences.putBoolean("isNotFirstTime3", true);
        }
    }

    public boolean isXiaomiDevice() {
        // Case-insensitive substring match on the reported manufacturer string.
        return Build.MANUFACTURER.toLowerCase().contains("xiaomi");
    }

    /**
     * The flag is stored before the launch, so autostart counts as given whatever the user does on
     * that screen. A missing component makes startActivityForResult throw
     * ActivityNotFoundException, which showAutoStartDialog catches.
     */
    public void openAutoStartSettings() {
        preferences.putBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN", true);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        startActivityForResult(intent, autoStartRequestCode);
    }

}
