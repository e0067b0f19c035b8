/*
 * Robolectric tests of the app lock. They cover the main screen's first-start defaults and
 * permission prompts, the lock-type picker, the PIN and pattern set-up screens, the apps and
 * settings tabs, share and rate, the background service that covers a locked app, the unlock
 * screens, and the boot receiver. setUp clears the singletons and the service's static fields
 * before each test, because these outlive one test's application. tearDown destroys the lock
 * service when a test started one. Many tests first write a lock type and locking-on through
 * setLockType, then drive real views and check stored preferences, started intents or shown
 * dialogs.
 */
package com.gardatix.chocolate.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.gardatix.chocolate.Statics;
import com.gardatix.chocolate.applock.activity.lock.FingerPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPinActivity;
import com.gardatix.chocolate.applock.activity.main.MainActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.applock.services.BootComplete;
import com.gardatix.chocolate.nm.premium.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;
import lock.app.core.common.util.LockedAppsDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * The package to lock. Tests install it as launchable or feed usage stats for it, so no real
     * app with this name is needed.
     */
    private static final String LOCKED = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppPreferences preferences;
    /**
     * Set only by startServiceOverLockedApp, so tearDown knows whether there is a service to
     * destroy.
     */
    private ServiceController<AppOpenListenerService> service;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so that getInstance below binds to this test's application and not
        // to an earlier test's.
        Statics.reset();
        // The service holds these as statics. Each test starts with no locked-app map, no last
        // package and the unlocked flag false.
        AppOpenListenerService.lockedApps = null;
        AppOpenListenerService.lastPackage = "";
        AppOpenListenerService.appUnlocked = false;
        preferences = AppPreferences.getInstance(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void setLockType(String type) {
        // Writes a first-start flag, the given lock type and locking-on straight into preferences,
        // before any activity reads them.
        preferences.putBoolean("isNotFirstTime3", true);
        LockUtils.setLockType(preferences, type);
        LockUtils.setLockEnabled(preferences, true);
    }

    private void setUsageAccess(int mode) {
        // Usage access is an app op, not a runtime permission, so its mode is set on the shadow
        // AppOpsManager for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private boolean sweetAlertShown() {
        // The shown-dialog list can include dialogs already dismissed, so isShowing keeps only the
        // ones still on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartStoresDefaultsAndAsksForLockType() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        startMain();
        // With empty preferences, the first start is expected to store these defaults and turn
        // locking on.
        assertEquals("LOCKTYPE_SET_NONE", LockUtils.getLockType(preferences));
        assertEquals("LOCK_AFTER_EXIT", LockUtils.getLockMode(preferences));
        assertTrue(LockUtils.isLockEnabled(preferences));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The picker must not be cancelable, so the user cannot leave it without choosing a type.
        assertFalse(shadowOf(picker).isCancelable());
        // Usage access is allowed here, so no prompt should appear over the picker.
        assertFalse(sweetAlertShown());
        // getNextStartedService returns the oldest recorded start, so the lock service must be the
        // first service the main screen starts.
        assertEquals(AppOpenListenerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void permissionDialogs() {
        // MODE_ERRORED denies usage access, which is expected to bring up a SweetAlert prompt.
        setUsageAccess(AppOpsManager.MODE_ERRORED);
        setLockType("LOCKTYPE_PIN");
        startMain();
        assertTrue("usage access asked for", sweetAlertShown());

        // Forgetting the previous dialogs means sweetAlertShown sees only those from the next
        // start.
        ShadowDialog.reset();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // With usage access allowed and this manufacturer set, the prompt expected is the
        // autostart one.
        ShadowBuild.setManufacturer("Xiaomi");
        startMain();
        assertTrue("autostart asked for", sweetAlertShown());
        // Once the autostart key is true, the same start should show no prompt.
        preferences.putBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN", true);
        ShadowDialog.reset();
        startMain();
        assertFalse(sweetAlertShown());
    }

    /** Picks a type in the picker, as the user does, and returns the set-up screen it starts. */
    private <T extends android.app.Activity> T pick(ActivityController<MainActivity> main, int radio, Class<T> setup) {
        // Clicking the radio button in the picker that is still shown is what makes MainActivity
        // start the set-up screen.
        ShadowDialog.getLatestDialog().findViewById(radio).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(setup.getName(), started.getComponent().getClassName());
        // Building the set-up activity from the intent that was actually started keeps any extras
        // MainActivity put on it.
        return Robolectric.buildActivity(setup, started).setup().get();
    }

    @Test
    public void pinSetUpStoresTypeAndPin() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SetupPinActivity setup = pick(main, R.id.lock_type_pin, SetupPinActivity.class);
        EditText pin = setup.findViewById(R.id.pin_entry);
        EditText confirm = setup.findViewById(R.id.pin_confirm);
        Button done = setup.findViewById(R.id.pin_done);
        // Each refusal is checked by the activity staying unfinished: first with both fields
        // empty, then with entries that differ.
        done.performClick();
        assertFalse("empty PIN refused", setup.isFinishing());
        pin.setText("1234");
        confirm.setText("1243");
        done.performClick();
        assertFalse("mismatch refused", setup.isFinishing());
        confirm.setText("1234");
        done.performClick();
        assertTrue(setup.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).getResultCode());

        // Robolectric does not send the set-up result back by itself, so it is delivered to
        // MainActivity here. receiveResult finds the request code from the earlier start with this
        // component. Type and PIN are checked only after this delivery.
        shadowOf(main.get()).receiveResult(new Intent(app, SetupPinActivity.class), android.app.Activity.RESULT_OK, null);
        assertEquals("LOCKTYPE_PIN", LockUtils.getLockType(preferences));
        assertEquals("1234", LockUtils.getPin(preferences));
    }

    @Test
    public void backFromSetUpReopensPicker() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pick(main, R.id.lock_type_pin, SetupPinActivity.class);
        // After the pick, the first picker should be dismissed.
        Dialog first = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        // A cancelled set-up should show a new picker and leave the lock type at its default.
        shadowOf(main.get()).receiveResult(new Intent(app, SetupPinActivity.class), android.app.Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("LOCKTYPE_SET_NONE", LockUtils.getLockType(preferences));
    }

    /** Draws through the dots of the 3×3 grid, given by number, in one stroke. */
    private static void draw(View grid, int... dots) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot d is in column d % 3 and row d / 3, and centres sit at (2c+1)/6 of the size. For
            // dot 5 that is column 2 and row 1, so x is 5/6 of the width and y is half the height.
            float x = grid.getWidth() * (2 * (dots[i] % 3) + 1) / 6f;
            float y = grid.getHeight() * (2 * (dots[i] / 3) + 1) / 6f;
            // The first dot presses down and each later dot moves, so all the dots form one
            // stroke. The last dot also lifts.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == dots.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void patternSetUpStoresTypeAndPattern() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SetupPatternActivity setup = pick(main, R.id.lock_type_pattern, SetupPatternActivity.class);
        View grid = setup.findViewById(R.id.pattern_view);
        // A stroke on dot 0 that the system cancels; were dot 0 kept, "125" would read "0125".
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.getWidth() / 6f, grid.getHeight() / 6f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, grid.getWidth() / 6f, grid.getHeight() / 6f, 0));
        // These two strokes differ, 125 against 0125, so the set-up should refuse the pair and
        // stay open.
        draw(grid, 1, 2, 5);
        draw(grid, 0, 1, 2, 5);
        assertFalse("mismatch refused", setup.isFinishing());
        // Two equal strokes confirm the pattern.
        draw(grid, 0, 1, 2, 5);
        draw(grid, 0, 1, 2, 5);
        assertTrue(setup.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).getResultCode());
        shadowOf(main.get()).receiveResult(new Intent(app, SetupPatternActivity.class), android.app.Activity.RESULT_OK, null);
        assertEquals("LOCKTYPE_PATTERN", LockUtils.getLockType(preferences));
        // The stored pattern is the dot numbers in stroke order, joined into one string.
        assertEquals("0125", LockUtils.getPattern(preferences));
    }

    private void installLaunchable(String packageName) {
        // A ResolveInfo registered for the launcher intent makes the package appear as launchable.
        // Its label is the package name because there is no real label resource.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private View page(MainActivity main, int tab) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        // Idling the main looper lets the pager build the page for the new tab before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If the pager holds only one child, that child is the page. Otherwise the child index is
        // taken to equal the tab.
        return pager.getChildAt(pager.getChildCount() == 1 ? 0 : tab);
    }

    @Test
    public void appsTabLocksAndUnlocksAnApp() {
        setLockType("LOCKTYPE_PIN");
        installLaunchable(LOCKED);
        // The service map is set to an empty map so the apps tab has a live map to update along
        // with the database.
        AppOpenListenerService.lockedApps = new java.util.HashMap<>();
        ListView apps = (ListView) page(startMain(), 0);
        // Only the one installed launchable package should be listed.
        assertEquals(1, apps.getCount());
        // A click toggles the lock. The first click locks the app in both the database and the
        // service map, and the second unlocks it in both.
        shadowOf(apps).performItemClick(0);
        assertTrue(new LockedAppsDatabase(app).getLockedApps().containsKey(LOCKED));
        assertTrue(AppOpenListenerService.lockedApps.containsKey(LOCKED));
        shadowOf(apps).performItemClick(0);
        assertFalse(new LockedAppsDatabase(app).getLockedApps().containsKey(LOCKED));
        assertFalse(AppOpenListenerService.lockedApps.containsKey(LOCKED));
    }

    @Test
    public void settingsTabSwitchesLockingAndMode() {
        setLockType("LOCKTYPE_PIN");
        LockUtils.setLockMode(preferences, "LOCK_AFTER_EXIT");
        MainActivity main = startMain();
        // Clears the service start caused by opening the main screen, so the next recorded start
        // is the one the switch causes.
        shadowOf(app).clearStartedServices();
        View settings = page(main, 1);
        Switch enabled = settings.findViewById(R.id.lock_enabled);
        assertTrue(enabled.isChecked());
        // Turning the switch off stores the setting and stops the lock service. Turning it back on
        // starts the service again.
        enabled.performClick();
        assertFalse(LockUtils.isLockEnabled(preferences));
        assertEquals(AppOpenListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        enabled.performClick();
        assertTrue(LockUtils.isLockEnabled(preferences));
        assertEquals(AppOpenListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((RadioButton) settings.findViewById(R.id.mode_all_at_once)).performClick();
        // Selecting the all-at-once radio button stores ALL_AT_ONCE as the lock mode.
        assertEquals("ALL_AT_ONCE", LockUtils.getLockMode(preferences));
    }

    @Test
    public void shareAndRate() {
        setLockType("LOCKTYPE_PIN");
        MainActivity main = startMain();
        main.findViewById(R.id.share_app).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        main.findViewById(R.id.rate_app).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        // The rate button should open a VIEW intent whose URL ends with this package's id.
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("id=" + app.getPackageName()));
    }

    /** Starts the lock service with LOCKED locked and in front, and lets its timer tick. */
    private void startServiceOverLockedApp(String type, String mode) throws Exception {
        setLockType(type);
        LockUtils.setLockMode(preferences, mode);
        // Locks the package in the database file that the service reads from.
        new LockedAppsDatabase(app).lockApp(LOCKED);
        long now = System.currentTimeMillis();
        // A usage entry last used now, with a window ending 600000 ms (ten minutes) ahead, makes
        // the locked package look like the app in front.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(LOCKED).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 600000)
                        .setLastTimeUsed(now).build());
        service = Robolectric.buildService(AppOpenListenerService.class,
                new Intent().putExtra("inputExtra", "running")).create().startCommand(0, 1);
        tick();
    }

    private void tick() throws InterruptedException {
        // The real sleep lets wall-clock time pass for anything the service scheduled. Idling the
        // main looper then runs whatever was posted to it.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns null when no activity was started, so assertNull can check that no lock screen
        // came up.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void serviceCoversLockedAppOnceWhileInFront() throws Exception {
        startServiceOverLockedApp("LOCKTYPE_PIN", "LOCK_AFTER_EXIT");
        // A PIN lock type should cover the app with the PIN unlock screen.
        assertEquals(FingerPinActivity.class.getName(), nextStarted());
        // A second tick while the same app stays in front must not start the lock screen again.
        tick();
        assertNull(nextStarted());
    }

    @Test
    public void serviceInAllAtOnceModeSkipsOnceUnlocked() throws Exception {
        // Even with appUnlocked set before the service starts, the first tick is still expected to
        // cover the app.
        AppOpenListenerService.appUnlocked = true;
        startServiceOverLockedApp("LOCKTYPE_PATTERN", "ALL_AT_ONCE");
        assertEquals(FingerPatternActivity.class.getName(), nextStarted());
        // Clearing lastPackage makes the locked app look newly opened. With appUnlocked true,
        // ALL_AT_ONCE mode should skip the lock screen.
        AppOpenListenerService.lastPackage = "";
        AppOpenListenerService.appUnlocked = true;
        tick();
        assertNull(nextStarted());
        // Turning the screen off should clear appUnlocked, so the next opening locks again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppOpenListenerService.appUnlocked);
    }

    @Test
    public void pinScreenUnlocksOnlyWithStoredPin() {
        // The lock screen reads the stored PIN, so it is written before the activity is built.
        LockUtils.setPin(preferences, "4321");
        FingerPinActivity lock = Robolectric.buildActivity(FingerPinActivity.class).setup().get();
        ((EditText) lock.findViewById(R.id.pin_entry)).setText("1111");
        lock.findViewById(R.id.pin_done).performClick();
        // A wrong PIN leaves the screen open and the service's unlocked flag false.
        assertFalse(lock.isFinishing());
        assertFalse(AppOpenListenerService.appUnlocked);
        ((EditText) lock.findViewById(R.id.pin_entry)).setText("4321");
        lock.findViewById(R.id.pin_done).performClick();
        assertTrue(lock.isFinishing());
        assertTrue(AppOpenListenerService.appUnlocked);
    }

    @Test
    public void patternScreenUnlocksOnlyWithStoredPatternAndBackGoesHome() {
        LockUtils.setPattern(preferences, "0125");
        FingerPatternActivity lock = Robolectric.buildActivity(FingerPatternActivity.class).setup().get();
        View grid = lock.findViewById(R.id.pattern_view);
        draw(grid, 0, 1, 2);
        assertFalse(lock.isFinishing());
        // Back should finish the screen without unlocking and send the user to the home screen.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        assertFalse(AppOpenListenerService.appUnlocked);
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        lock = Robolectric.buildActivity(FingerPatternActivity.class).setup().get();
        // A fresh screen is built because the first one has already finished.
        draw(lock.findViewById(R.id.pattern_view), 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertTrue(AppOpenListenerService.appUnlocked);
    }

    @Test
    public void bootStartsServiceOnlyWhenLockingIsOn() {
        // The receiver should start the service only when locking is on.
        LockUtils.setLockEnabled(preferences, false);
        new BootComplete().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        LockUtils.setLockEnabled(preferences, true);
        new BootComplete().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AppOpenListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
