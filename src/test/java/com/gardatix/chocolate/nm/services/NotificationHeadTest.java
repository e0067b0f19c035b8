package com.gardatix.chocolate.nm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gardatix.chocolate.Statics;
import com.gardatix.chocolate.nm.db.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.NheadConstants;
import com.gardatix.chocolate.nm.nologic.NotificationItem;
import com.gardatix.chocolate.nm.nologic.Prefs;
import com.gardatix.chocolate.nm.premium.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationHeadTest {

    private static final String MAIL = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Prefs prefs;
    private NLService listener;
    private ChatHeadService head;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        ChatHeadService.notificationCount = 0;
        ChatHeadService.messagesListShown = false;
        NLService.pendingNotifications.clear();
        prefs = Prefs.getInstance(app);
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
        Notification notification = new Notification.Builder(app).setSmallIcon(R.mipmap.icon)
                .setContentTitle(title).setContentText(text).setTicker(title + ": " + text).setShowWhen(true)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent(Intent.ACTION_VIEW).setPackage(packageName), 0))
                .build();
        shadowOf(listener).addActiveNotification(packageName, id, notification);
        StatusBarNotification[] active = listener.getActiveNotifications();
        StatusBarNotification sbn = active[active.length - 1];
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /** Hands the next start of ChatHeadService, if any, to the head, as the system does. */
    private boolean deliverToHead() {
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) {
            return false;
        }
        assertEquals(ChatHeadService.class.getName(), start.getComponent().getClassName());
        if (head == null) {
            ServiceController<ChatHeadService> controller = Robolectric.buildService(ChatHeadService.class, start);
            head = start(controller);
            controller.startCommand(0, 1);
        } else {
            head.onStartCommand(start, 0, 2);
        }
        idle(400);
        return true;
    }

    private int activeCount() {
        return listener.getActiveNotifications().length;
    }

    private String badge() {
        return head.badgeCount.getVisibility() == View.VISIBLE ? head.badgeCount.getText().toString() : "";
    }

    @Test
    public void postedNotificationShowsInHeadAndIsCancelled() {
        post(MAIL, 7, "Anna", "Lunch?");
        assertTrue(deliverToHead());
        assertEquals("1", badge());
        View popup = findWindow(R.id.txt_linearlayout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Anna", ((TextView) popup.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Lunch?", ((TextView) popup.findViewById(R.id.sumary)).getText().toString());
        List<NotificationItem> stored = new NotificationDatabase(app).getAllNotifications();
        assertEquals(1, stored.size());
        assertEquals("Anna", stored.get(0).text);
        assertEquals(0, activeCount());

        prefs.putBoolean2(NheadConstants.KEEP_NOTIFICATIONS_KEY, true);
        post(MAIL, 8, "Ben", "Hi");
        assertTrue(deliverToHead());
        assertEquals("2", badge());
        assertEquals(1, activeCount());
    }

    @Test
    public void notificationsPostedWhileScreenOffAreCancelledWhenUserIsPresent() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        post(MAIL, 7, "Anna", "Lunch?");
        assertEquals(1, activeCount());
        assertEquals(1, NLService.pendingNotifications.size());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activeCount());
        assertTrue(NLService.pendingNotifications.isEmpty());
    }

    /** The root of the overlay window holding the view with that id. */
    private View findWindow(int id) {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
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
        tapHead();
        assertTrue(ChatHeadService.messagesListShown);
        return head.messagesList.findViewById(R.id.notifications_list_view);
    }

    /** The row at position, once the list has laid out its latest data. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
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
        assertEquals("Ben", rowTitle(list, 0).getText().toString());
        assertEquals("Anna", rowTitle(list, 1).getText().toString());
        assertEquals("2", badge());
        row(list, 1).itemView.performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(MAIL, sent.getPackage());
        assertEquals("1", badge());
        assertFalse(ChatHeadService.messagesListShown);
    }

    @Test
    public void removedNotificationMarksItemReadWhenKept() {
        prefs.putBoolean2(NheadConstants.KEEP_NOTIFICATIONS_KEY, true);
        StatusBarNotification sbn = post(MAIL, 7, "Anna", "Lunch?");
        deliverToHead();
        assertEquals("1", badge());
        listener.onNotificationRemoved(sbn);
        assertEquals("", badge());
        assertEquals(0, new NotificationDatabase(app).getAllNotifications().get(0).readState);
    }

    /** Swipes a row as ItemTouchHelper reports it: its callback hears the direction. */
    private static void swipe(RecyclerView list, int position, int direction) throws Exception {
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(row(list, position), direction);
    }

    @Test
    public void swipeLeftDeletesAndSwipeRightMarksRead() throws Exception {
        RecyclerView list = openListOfTwo();
        swipe(list, 0, ItemTouchHelper.LEFT);
        assertEquals("1", badge());
        List<NotificationItem> stored = new NotificationDatabase(app).getAllNotifications();
        assertEquals(1, stored.size());
        assertEquals("Anna", stored.get(0).text);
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

        head.messagesList.findViewById(R.id.mute).performClick();
        assertTrue(prefs.getBoolean("IS_MUTE"));
        post(MAIL, 9, "Cleo", "Muted");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, activeCount());
        head.messagesList.findViewById(R.id.mute).performClick();
        assertFalse(prefs.getBoolean("IS_MUTE"));
    }

    /** Opens a row's menu and picks the item at index (0 block, 1 disable). */
    private void pickFromRowMenu(RecyclerView list, int index) {
        row(list, 0).itemView.findViewById(R.id.item_menu).performClick();
        idle(100);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        shadowOf(menu).performItemClick(index);
        idle(100);
    }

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
        pickFromRowMenu(openListOfTwo(), 0);
        for (NotificationItem item : new NotificationDatabase(app).getAllNotifications()) {
            assertEquals(0, item.readState);
        }
        post(MAIL, 9, "Cleo", "Blocked");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, activeCount());

        post("com.example.chat", 3, "Dan", "Yo");
        deliverToHead();
        tapHead();
        tapHead();
        RecyclerView list = head.messagesList.findViewById(R.id.notifications_list_view);
        pickFromRowMenu(list, 1);
        assertEquals(2, new NotificationDatabase(app).getAllNotifications().size());
        post("com.example.chat", 4, "Dan", "Disabled");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, activeCount());
    }
}
