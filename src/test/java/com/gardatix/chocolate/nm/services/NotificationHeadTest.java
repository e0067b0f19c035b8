/*
 * Robolectric tests of the notification head. A listener service receives posted notifications,
 * stores them and starts ChatHeadService, which draws overlay windows: a head with a badge, a
 * popup, a message list or card stack, and a remove target. setUp resets static counters, the
 * pending-notification list and both singletons, then creates the listener. post feeds a
 * notification to the listener, and deliverToHead hands each head start the listener requested to
 * one ChatHeadService instance, then idles the main looper. tearDown destroys every service the
 * test built. Further tests cover missed calls, clipboard copies, the row menu, muting and the
 * music head.
 */
package com.gardatix.chocolate.nm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gardatix.chocolate.Statics;
import com.gardatix.chocolate.nm.PhoneStateReceiver;
import com.gardatix.chocolate.nm.db.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.NheadConstants;
import com.gardatix.chocolate.nm.nologic.NotificationItem;
import com.gardatix.chocolate.nm.nologic.Prefs;
import com.gardatix.chocolate.nm.premium.R;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationHeadTest {

    /**
     * The package that posts most notifications. The block and disable test adds a second package
     * so that one's notifications can still get through.
     */
    private static final String MAIL = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built through start is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Prefs prefs;
    private NLService listener;
    private ChatHeadService head;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        // These statics survive from one test to the next, so they are zeroed before the listener
        // starts.
        ChatHeadService.notificationCount = 0;
        ChatHeadService.messagesListShown = false;
        NLService.pendingNotifications.clear();
        prefs = Prefs.getInstance(app);
        // Only create runs for the listener. Notifications reach it through direct calls to
        // onNotificationPosted.
        listener = start(Robolectric.buildService(NLService.class));
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private <T extends android.app.Service> T start(ServiceController<T> controller) {
        services.add(controller);
        return controller.create().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Posts a notification to the listener as the system does; returns its key. */
    private StatusBarNotification post(String packageName, int id, String title, String text) {
        // The content intent targets the posting package, so a row tap can be checked through the
        // package of the started activity. Using id as the request code keeps each PendingIntent
        // distinct.
        Notification notification = new Notification.Builder(app).setSmallIcon(R.mipmap.icon)
                .setContentTitle(title).setContentText(text).setTicker(title + ": " + text).setShowWhen(true)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent(Intent.ACTION_VIEW).setPackage(packageName), 0))
                .build();
        // The shadow keeps the notification in the active list, so tests can see whether the
        // listener cancelled it.
        shadowOf(listener).addActiveNotification(packageName, id, notification);
        StatusBarNotification[] active = listener.getActiveNotifications();
        StatusBarNotification sbn = active[active.length - 1];
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /** Hands the next start of ChatHeadService, if any, to the head, as the system does. */
    private boolean deliverToHead() {
        // Robolectric records startService calls instead of running them, so the test delivers
        // each start itself.
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) {
            return false;
        }
        assertEquals(ChatHeadService.class.getName(), start.getComponent().getClassName());
        // The first start builds the service and runs create and then startCommand. Later starts
        // go to onStartCommand on the same instance.
        if (head == null) {
            ServiceController<ChatHeadService> controller = Robolectric.buildService(ChatHeadService.class, start);
            head = start(controller);
            controller.startCommand(0, 1);
        } else {
            head.onStartCommand(start, 0, 2);
        }
        // Advancing the looper 400 ms runs anything the head posted with a delay up to that long.
        idle(400);
        return true;
    }

    private int activeCount() {
        return listener.getActiveNotifications().length;
    }

    private String badge() {
        // A hidden badge reads as an empty string, so "" means no unread count is shown.
        return head.badgeCount.getVisibility() == View.VISIBLE ? head.badgeCount.getText().toString() : "";
    }

    @Test
    public void postedNotificationShowsInHeadAndIsCancelled() {
        post(MAIL, 7, "Anna", "Lunch?");
        assertTrue(deliverToHead());
        head.onStartCommand(new Intent(app, ChatHeadService.class), 0, 3);
        assertEquals("1", badge());
        View popup = findWindow(R.id.txt_linearlayout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Anna", ((TextView) popup.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Lunch?", ((TextView) popup.findViewById(R.id.sumary)).getText().toString());
        List<NotificationItem> stored = new NotificationDatabase(app).getAllNotifications();
        assertEquals(1, stored.size());
        assertEquals("Anna", stored.get(0).text);
        // By default the listener cancels the system notification once it is stored, so none stays
        // active.
        assertEquals(0, activeCount());

        // With KEEP_NOTIFICATIONS_KEY on, the next notification stays active and still reaches the
        // head.
        prefs.putBoolean(NheadConstants.KEEP_NOTIFICATIONS_KEY, true);
        post(MAIL, 8, "Ben", "Hi");
        assertTrue(deliverToHead());
        assertEquals("2", badge());
        assertEquals(1, activeCount());
        // Tapping the popup should mark one item read, taking the badge from 2 to 1.
        popup.performClick();
        assertEquals("1", badge());
        post(MAIL, 9, "Cleo", "Later");
        assertTrue(deliverToHead());
        // A new notification should show the popup again.
        assertEquals(View.VISIBLE, popup.getVisibility());
    }

    @Test
    public void notificationsPostedWhileScreenOffAreCancelledWhenUserIsPresent() {
        // While the device is not interactive, a posted notification stays active and waits in
        // pendingNotifications.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        post(MAIL, 7, "Anna", "Lunch?");
        assertEquals(1, activeCount());
        assertEquals(1, NLService.pendingNotifications.size());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // A USER_PRESENT broadcast, sent once the device is interactive, should cancel the waiting
        // notifications and empty the list.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activeCount());
        assertTrue(NLService.pendingNotifications.isEmpty());
    }

    /** The root of the overlay window holding the view with that id. */
    private View findWindow(int id) {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Overlay windows are added through WindowManager, so the shadow lists their root views.
        // The first root that contains the id is used.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tapHead() {
        // A down and an up at the same point with no move count as a tap, not a drag.
        touch(head.chatHeadView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(head.chatHeadView, MotionEvent.ACTION_UP, 10, 10);
        idle(100);
    }

    /** Posts two notifications from MAIL, hands both to the head and opens its list. */
    private RecyclerView openListOfTwo() {
        post(MAIL, 7, "Anna", "Lunch?");
        deliverToHead();
        post(MAIL, 8, "Ben", "Hi");
        deliverToHead();
        // One tap with two stored items should open the message list.
        tapHead();
        assertTrue(ChatHeadService.messagesListShown);
        return head.messagesList.findViewById(R.id.notifications_list_view);
    }

    /** The row at position, once the list has laid out its latest data. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // The list gets no layout pass from a real window, so it is measured and laid out by hand
        // at 1000 by 2000 pixels. This binds rows for the latest adapter data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static TextView rowTitle(RecyclerView list, int position) {
        return row(list, position).itemView.findViewById(R.id.notification_title);
    }

    @Test
    public void listShowsStoredItemsAndRowTapSendsContentIntent() {
        RecyclerView list = openListOfTwo();
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows are newest first: Ben, posted second, is at position 0.
        assertEquals("Ben", rowTitle(list, 0).getText().toString());
        assertEquals("Anna", rowTitle(list, 1).getText().toString());
        assertEquals("2", badge());
        // Tapping the older row should send its content intent, mark it read (badge 2 to 1) and
        // close the list.
        row(list, 1).itemView.performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(MAIL, sent.getPackage());
        assertEquals("1", badge());
        assertFalse(ChatHeadService.messagesListShown);
    }

    @Test
    public void removedNotificationMarksItemReadWhenKept() {
        prefs.putBoolean(NheadConstants.KEEP_NOTIFICATIONS_KEY, true);
        StatusBarNotification sbn = post(MAIL, 7, "Anna", "Lunch?");
        deliverToHead();
        assertEquals("1", badge());
        // With notifications kept, removal by the system should mark the stored item read
        // (readState 0) rather than delete it, and clear the badge.
        listener.onNotificationRemoved(sbn);
        assertEquals("", badge());
        assertEquals(0, new NotificationDatabase(app).getAllNotifications().get(0).readState);
    }

    /** Swipes a row as ItemTouchHelper reports it: its callback hears the direction. */
    private static void swipe(RecyclerView list, int position, int direction) throws Exception {
        // The touch helper is taken to be the list's first item decoration. Its callback is
        // private, so reflection reads mCallback, and onSwiped is called directly with no drag
        // simulated.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(row(list, position), direction);
    }

    @Test
    public void swipeLeftDeletesAndSwipeRightMarksRead() throws Exception {
        RecyclerView list = openListOfTwo();
        // A left swipe on Ben should delete it, leaving Anna alone in the database with one
        // unread.
        swipe(list, 0, ItemTouchHelper.LEFT);
        assertEquals("1", badge());
        List<NotificationItem> stored = new NotificationDatabase(app).getAllNotifications();
        assertEquals(1, stored.size());
        assertEquals("Anna", stored.get(0).text);
        // A right swipe on the remaining row should mark it read and drop it from the list while
        // keeping it stored.
        swipe(list, 0, ItemTouchHelper.RIGHT);
        assertEquals("", badge());
        assertEquals(0, new NotificationDatabase(app).getAllNotifications().get(0).readState);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void markAllReadDeleteAllAndMute() {
        openListOfTwo();
        head.messagesList.findViewById(R.id.mark_all_read).performClick();
        assertEquals("", badge());
        for (NotificationItem item : new NotificationDatabase(app).getAllNotifications()) {
            assertEquals(0, item.readState);
        }
        head.messagesList.findViewById(R.id.delete_all).performClick();
        assertTrue(new NotificationDatabase(app).getAllNotifications().isEmpty());

        // Mute is stored under IS_MUTE. While muted, a new notification starts no head and stays
        // active.
        head.messagesList.findViewById(R.id.mute).performClick();
        assertTrue(prefs.getBoolean("IS_MUTE"));
        post(MAIL, 9, "Cleo", "Muted");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, activeCount());
        // A second click turns mute off again.
        head.messagesList.findViewById(R.id.mute).performClick();
        assertFalse(prefs.getBoolean("IS_MUTE"));
    }

    /** Opens a row's menu and picks the item at index (0 block, 1 disable). */
    private void pickFromRowMenu(RecyclerView list, int index) {
        row(list, 0).itemView.findViewById(R.id.item_menu).performClick();
        idle(100);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The menu opens as its own window, so the newest window root is searched for the ListView
        // to click.
        ListView menu = findList(windows.get(windows.size() - 1));
        shadowOf(menu).performItemClick(index);
        idle(100);
    }

    /**
     * A depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void blockedAppIsCancelledWithoutHeadAndDisabledAppIsLeftAlone() {
        // Blocking should mark the app's stored items read. Its next notification is then
        // cancelled and starts no head.
        pickFromRowMenu(openListOfTwo(), 0);
        for (NotificationItem item : new NotificationDatabase(app).getAllNotifications()) {
            assertEquals(0, item.readState);
        }
        post(MAIL, 9, "Cleo", "Blocked");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, activeCount());

        // A notification from a second package still reaches the head.
        post("com.example.chat", 3, "Dan", "Yo");
        deliverToHead();
        tapHead();
        tapHead();
        RecyclerView list = head.messagesList.findViewById(R.id.notifications_list_view);
        // Disabling keeps the stored items. The next notification from that package starts no head
        // and is left active.
        pickFromRowMenu(list, 1);
        assertEquals(2, new NotificationDatabase(app).getAllNotifications().size());
        post("com.example.chat", 4, "Dan", "Disabled");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, activeCount());
    }

    @Test
    public void cardStackSwipes() {
        // Theme 1 makes the message list a swipeable card stack instead of a RecyclerView.
        prefs.putInt(NheadConstants.THEME_KEY, 1);
        post(MAIL, 7, "Anna", "Lunch?");
        deliverToHead();
        post(MAIL, 8, "Ben", "Hi");
        deliverToHead();
        tapHead();
        SwipeFlingAdapterView cards = head.messagesList.findViewById(R.id.notifications_list_view);
        // Two notifications give three cards. The first card's key shows there is an extra card in
        // front of them.
        assertEquals(3, cards.getAdapter().getCount());
        assertEquals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN", ((NotificationItem) cards.getAdapter().getItem(0)).key);
        // The first left swipe removes the extra card and leaves both items stored. The second
        // deletes the newest item and leaves Anna.
        cards.getTopCardListener().selectLeft();
        idle(1000);
        assertEquals(2, new NotificationDatabase(app).getAllNotifications().size());
        cards.getTopCardListener().selectLeft();
        idle(1000);
        assertEquals("1", badge());
        assertEquals("Anna", new NotificationDatabase(app).getAllNotifications().get(0).text);
        // A right swipe on the last card should empty the stack, close it and leave no active
        // notification.
        cards.getTopCardListener().selectRight();
        idle(1000);
        assertEquals(0, cards.getAdapter().getCount());
        assertFalse(ChatHeadService.messagesListShown);
        assertEquals(0, activeCount());
    }

    @Test
    public void headSnapsToRightEdgeAndDroppingItOnRemoveTargetStopsIt() {
        post(MAIL, 7, "Anna", "Lunch?");
        deliverToHead();
        // Drags toward the right edge. On release the head should snap so that its right side
        // meets the screen width.
        touch(head.chatHeadView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(head.chatHeadView, MotionEvent.ACTION_MOVE, head.screenSize.x - 10, 10);
        touch(head.chatHeadView, MotionEvent.ACTION_UP, head.screenSize.x - 10, 10);
        idle(200);
        int x = ((WindowManager.LayoutParams) head.chatHeadView.getLayoutParams()).x;
        assertTrue(x > 0);
        assertEquals(head.screenSize.x, x + head.chatHeadView.getWidth());
        // Holding for 350 ms without moving should show the remove target.
        touch(head.chatHeadView, MotionEvent.ACTION_DOWN, 10, 10);
        idle(350);
        assertEquals(View.VISIBLE, findWindow(R.id.remove_img).getVisibility());
        // Dropping near the bottom centre of the screen, over the remove target, should stop the
        // head service.
        touch(head.chatHeadView, MotionEvent.ACTION_MOVE, head.screenSize.x / 2f, head.screenSize.y - 5);
        touch(head.chatHeadView, MotionEvent.ACTION_UP, head.screenSize.x / 2f, head.screenSize.y - 5);
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Index 1 is the head's controller, added after the listener's in setUp. Destroying it
        // should remove every overlay window.
        services.remove(1).destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
    }

    private void phone(String state) {
        // The receiver reads the call state and the incoming number from these broadcast extras.
        new PhoneStateReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
    }

    /** The contacts provider, knowing one name for every number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single value in each row fits only a one-column projection; with more columns,
            // addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Mum"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void missedCallShowsContactOrNumber() {
        // Ringing, then off-hook, then idle is an answered call and should start no head.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull("an answered call is not missed", shadowOf(app).getNextStartedService());
        // Ringing straight to idle is a missed call. With no contacts provider registered, the
        // number itself is shown.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(deliverToHead());
        assertEquals("Missed Call: 5550100", ((TextView) findWindow(R.id.sumary)).getText().toString());
        // Registering this provider under the contacts authority lets the receiver look up a name
        // for the number.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(deliverToHead());
        assertEquals("Missed Call: Mum", ((TextView) findWindow(R.id.sumary)).getText().toString());
        assertEquals("the latest missed call replaces the one before", "1", badge());
    }

    @Test
    public void copiedTextShowsAsClipboardMessage() {
        prefs.putBoolean(NheadConstants.COPY_HEAD_ENABLED_KEY, true);
        // Two start commands come before one clip change. The test expects a single head start, so
        // the second start must not add a second clipboard listener.
        listener.onStartCommand(null, 0, 1);
        listener.onStartCommand(null, 0, 2);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", " copied text "));
        assertTrue(deliverToHead());
        assertFalse("one copy starts one head message", deliverToHead());
        NotificationItem stored = new NotificationDatabase(app).getAllNotifications().get(0);
        assertEquals("Clipboard", stored.text);
        // The clip text should be trimmed and stored as the title, with "Clipboard" as the item
        // text.
        assertEquals("copied text", stored.title);
    }

    @Test
    public void musicTipAndMusicHead() {
        openListOfTwo();
        // The button should start the music head service and show a tip dialog.
        head.messagesList.findViewById(R.id.start_music_head).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MusicHeadService.class.getName(), start.getComponent().getClassName());
        Dialog tip = ShadowDialog.getLatestDialog();
        ((CheckBox) tip.findViewById(R.id.do_not_show_again)).setChecked(true);
        // Checking do-not-show-again before pressing OK should store DONOT_SHOW_MUSIC_TIP.
        tip.findViewById(R.id.ok).performClick();
        assertFalse(tip.isShowing());
        assertTrue(prefs.getBoolean("DONOT_SHOW_MUSIC_TIP"));

        ServiceController<MusicHeadService> controller = Robolectric.buildService(MusicHeadService.class, start);
        MusicHeadService music = start(controller);
        // A tap with no music app present should show a toast instead.
        touch(music.musicHead, MotionEvent.ACTION_DOWN, 50, 50);
        touch(music.musicHead, MotionEvent.ACTION_UP, 50, 50);
        assertEquals("Google play music app is not found...", ShadowToast.getTextOfLatestToast());
        touch(music.musicHead, MotionEvent.ACTION_DOWN, 50, 50);
        // Dragging from (50, 50) to (150, 250) moves the head by (100, 200), which is stored as
        // its saved position.
        touch(music.musicHead, MotionEvent.ACTION_MOVE, 150, 250);
        touch(music.musicHead, MotionEvent.ACTION_UP, 150, 250);
        assertEquals(100, prefs.getInt("HEAD_POS_XM"));
        assertEquals(200, prefs.getInt("HEAD_POS_YM"));
        // Holding the head down for one second should make the service stop itself.
        touch(music.musicHead, MotionEvent.ACTION_DOWN, 50, 50);
        idle(1000);
        touch(music.musicHead, MotionEvent.ACTION_UP, 50, 50);
        assertTrue(shadowOf(music).isStoppedBySelf());
    }
}
