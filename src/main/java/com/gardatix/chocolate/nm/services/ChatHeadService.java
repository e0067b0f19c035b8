/*
 * Runs a floating notification head as a service. Each start that carries notification extras is
 * counted, stored as an unread row in NotificationDatabase, kept with its content intent in a
 * small static cache, and shown in a popup beside the head. createViews adds four overlay windows
 * through WindowManager once: a remove target, the draggable head, the popup, and a notification
 * list that is either a swipeable RecyclerView or a card stack, chosen by a stored setting.
 * Touches on the head drag it, snap it to the nearer side, open or close the list, or drop it on
 * the remove target to stop the service. Read, delete and clear actions update the database, the
 * static unread count mirrored in Prefs under NOTIFICATION_COUNT, and post EventBus events, and
 * onMessage applies the same read handling to events received from elsewhere.
 */
package com.gardatix.chocolate.nm.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardatix.chocolate.nm.App;
import com.gardatix.chocolate.nm.db.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.AppStateListener;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.ItemClickSupport;
import com.gardatix.chocolate.nm.nologic.NheadConstants;
import com.gardatix.chocolate.nm.nologic.NotificationAdapter;
import com.gardatix.chocolate.nm.nologic.NotificationAdapter2;
import com.gardatix.chocolate.nm.nologic.NotificationHolders;
import com.gardatix.chocolate.nm.nologic.NotificationItem;
import com.gardatix.chocolate.nm.nologic.Prefs;
import com.gardatix.chocolate.nm.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also receives app state changes through AppStateListener, which mark or delete all stored rows
 * of one package.
 */
public class ChatHeadService extends Service implements AppStateListener {

    /**
     * Static cache of posted items that carry a content intent, keyed by notification key.
     * onItemClick falls back to it when a listed item has no intent of its own. Because it is
     * static, every instance shares it and it lives as long as the process.
     */
    public static Map<String, NotificationItem> notificationCache;
    /**
     * Insertion order of the cache keys. Index 0 is the oldest entry and is evicted first once the
     * cache holds more than 20 entries.
     */
    public static List<String> cacheKeys;
    /**
     * Unread count shown on the badge. Each counted start raises it and reads or deletes lower it.
     * It is written to Prefs under NOTIFICATION_COUNT so createViews can restore it after a
     * restart.
     */
    public static int notificationCount = 0;
    /**
     * True while the notification list window is open. While it is set, ACTION_MOVE drags are
     * ignored and snapToEdge does not save the head position.
     */
    public static boolean messagesListShown = false;
    /**
     * Items behind whichever list adapter is active. The list handlers, markAsRead, onMessage and
     * onItemClick all index into it, so positions passed to onItemClick must refer to this list.
     */
    public List<NotificationItem> notifications = new ArrayList<NotificationItem>();
    WindowManager windowManager;
    Prefs settings;
    NotificationDatabase database;
    Handler handler = new Handler();
    Handler hideHandler = new Handler();
    String logTag = getClass().getSimpleName();
    /**
     * Hides the popup. showMessage posts it after the configured display time; a new message or a
     * touch on the head cancels it.
     */
    Runnable hidePopupRunnable = new Runnable() {
        @Override
        public void run() {
            if (messagePopup != null)
                messagePopup.setVisibility(View.GONE);
        }
    };
    TextView badgeCount;
    RelativeLayout chatHeadView;
    LinearLayout messagesList;
    Point screenSize = new Point();
    /**
     * Raw touch point and head window position recorded at ACTION_DOWN. Each move adds the
     * finger's travel from the touch point to the saved window position.
     */
    private int touchDownX;
    private int touchDownY;
    private int windowStartX;
    private int windowStartY;
    /**
     * Edge the head last snapped to. showMessage uses it to place the popup on the open side, and
     * it is saved as HEAD_IS_LEFT.
     */
    private boolean headOnLeft = true;
    private String tickerText = "";
    /**
     * Starting head position, replaced from HEAD_POS_X and HEAD_POS_Y by loadPreferences. These
     * defaults match the values it writes on first run.
     */
    private int headPosX = 0;
    private int headPosY = 200;
    /**
     * 0 selects the RecyclerView list layout and 1 the card stack layout; read from THEME_KEY.
     */
    private int listType = 0;
    private TextView summaryText;
    private ImageView appIconView;
    private int themeIndex = 0;
    private RelativeLayout removeTargetView;
    private int headStyle = NheadConstants.STYLE_DEFAULT;
    private LinearLayout messagePopup;
    private LinearLayout popupContent;
    private ImageView chatHeadImage;
    private ImageView removeImage;
    /**
     * Screen heights stored in settings for each orientation. The list window takes 70 percent of
     * the one that matches the current orientation, kept in messagesHeight.
     */
    private int portraitHeight;
    private int landscapeHeight;
    private int messagesHeight;
    private TextView titleText;
    private TextView appNameText;
    private LinearLayout actionsLayout;
    private LinearLayout messageContainer;
    SwipeFlingAdapterView swipeView;
    public NotificationAdapter2 tinderAdapter;
    public NotificationAdapter messageAdapter;
    /**
     * stopIfIdle clears this before stopping, so the release that triggered the stop does not
     * start another snap animation.
     */
    private boolean snapEnabled = true;
    /**
     * Guard that makes createViews run once. It is set before any window is added.
     */
    private boolean viewsCreated = false;
    ImageView muteButton;
    boolean muted = false;
    /**
     * Set once the card stack's fling and click listeners are attached, so reopening the list does
     * not attach them again.
     */
    private boolean swipeListenerAttached = false;
    /**
     * Last full database read, used to fill notifications when the RecyclerView list opens.
     */
    public ArrayList<NotificationItem> allNotifications;
    /**
     * Item built from the latest counted start. The popup's click handler marks it read or deletes
     * it, then sends its content intent.
     */
    private NotificationItem currentNotification;
    /**
     * Resolved from the theme attribute notificationItemBackground when the list opens. It fills
     * the band that a swipe uncovers.
     */
    int itemBackgroundColor;
    /**
     * Reused by onChildDraw for every swipe frame rather than allocated per draw.
     */
    Paint paint = new Paint();

    /**
     * Returns the head image to the preferred opacity after the popup time, unless the list is
     * showing; there the head stays fully opaque. getPreferredMode is treated as a percentage, so
     * a mode of 50 gives half of ALPHA_FULL.
     */
    Runnable fadeHeadRunnable = new Runnable() {
        @Override
        public void run() {
            if (messagesList.getVisibility() != View.VISIBLE)
                if (chatHeadImage != null) {
                    int opacityValue = (int) (AppUtils.getPreferredMode(settings) * (NheadConstants.ALPHA_FULL / 100.0));
                    chatHeadImage.setImageAlpha(opacityValue);
                }
        }
    };

    /**
     * Animates the head to the left edge when currentPosition is at or left of the screen middle,
     * and to the right edge otherwise, with a CountDownTimer of 100 ms ticking every 5 ms. Each
     * tick writes an offset from the edge that shrinks by exp(-0.055 t) and swings by cos(0.08 t);
     * onFinish then sets the exact edge. The end position is saved only while the list is closed,
     * so the raised list-open position never replaces the resting spot that hideMessageList
     * restores. Example on a 1080 wide screen: a position of 400 is at most 540, so the head goes
     * left.
     */
    private void snapToEdge(final int currentPosition) {
        if (currentPosition <= screenSize.x / 2) {
            headOnLeft = true;
            final int distance = screenSize.x - currentPosition;

            new CountDownTimer(100L, 5L) {

                // Captures the head's layout params once; every tick mutates and reapplies this
                // same object.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();

                public void onTick(long millisUntilFinished) {
                    // Step derived from the remaining milliseconds. Less remaining time gives a
                    // larger t, so the offset decays as the timer runs.
                    long t = (500L - millisUntilFinished) / 5L;
                    // Damped oscillation easing towards the edge
                    params.x = 0 - (int) (distance * Math.exp(-0.055 * t) * Math.cos(0.08 * t));
                    windowManager.updateViewLayout(chatHeadView, params);
                }

                public void onFinish() {
                    try {
                        // Lands exactly on x 0, since the last tick can leave a small residual
                        // offset.
                        params.x = 0;
                        if (!messagesListShown) {
                            settings.putInt("HEAD_POS_X", params.x);
                            settings.putInt("HEAD_POS_Y", params.y);
                        }
                        windowManager.updateViewLayout(chatHeadView, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            headOnLeft = false;

            new CountDownTimer(100L, 5L) {

                WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();

                public void onTick(long millisUntilFinished) {
                    long t = (500L - millisUntilFinished) / 5L;
                    // Damped oscillation easing towards the edge
                    params.x = (int) (currentPosition * Math.exp(-0.055 * t) * Math.cos(0.08 * t)) + screenSize.x - chatHeadView.getWidth();
                    windowManager.updateViewLayout(chatHeadView, params);
                }

                public void onFinish() {
                    try {
                        // Right edge is the screen width minus the head view's width, so the head
                        // sits flush with the right side.
                        params.x = screenSize.x - chatHeadView.getWidth();
                        windowManager.updateViewLayout(chatHeadView, params);
                        if (!messagesListShown) {
                            settings.putInt("HEAD_POS_X", params.x);
                            settings.putInt("HEAD_POS_Y", params.y);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        // The side is saved as soon as it is chosen, whether or not the list is open, unlike the
        // coordinates saved in onFinish.
        settings.putBoolean("HEAD_IS_LEFT", headOnLeft);
    }

    /**
     * Fills the popup with one item, places it beside the head on its open side, and schedules
     * hiding it and fading the head after the configured display time. Views are created first if
     * the popup does not exist yet. When the list is open, the item is also inserted at the top of
     * notifications and the active adapter is refreshed.
     */
    private void showMessage(final NotificationItem sMsg) {
        if (messagePopup == null) {
            createViews();
        }
        if (messagePopup != null && chatHeadView != null) {
            actionsLayout.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);

            String bigTextStr;

            Log.d(AppUtils.logPrefix, "ChatHeadService.showMsg -> sMsg=" + sMsg);

            // The main line falls back from text to content to title, and is empty when all three
            // are null.
            if (sMsg.text != null) {
                bigTextStr = sMsg.text + "";
            } else if (sMsg.content != null) {
                bigTextStr = sMsg.content + "";
            } else if (sMsg.title != null) {
                bigTextStr = sMsg.title + "";
            } else {
                bigTextStr = "";
            }

            // The summary takes the first non-empty value of summaryText, subText, infoText,
            // ticker and title. When none is set, the view keeps the text of the previous message.
            if (!AppUtils.isEmpty(sMsg.summaryText)) {
                summaryText.setText(sMsg.summaryText);
            } else if (!AppUtils.isEmpty(sMsg.subText)) {
                summaryText.setText(sMsg.subText);
            } else if (!AppUtils.isEmpty(sMsg.infoText)) {
                summaryText.setText(sMsg.infoText);
            } else if (!AppUtils.isEmpty(sMsg.ticker)) {
                summaryText.setText(sMsg.ticker);
            } else if (!AppUtils.isEmpty(sMsg.title)) {
                summaryText.setText(sMsg.title);
            }

            final String pkgname = sMsg.packageName;

            // For a package that is not installed, the previous icon and label stay in place and
            // the exception is only printed.
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgname, 0);
                Drawable drw = getPackageManager().getApplicationIcon(ai);
                CharSequence appLabel = getPackageManager().getApplicationLabel(ai);

                appIconView.setImageDrawable(drw);
                appNameText.setText(appLabel.toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            titleText.setText(bigTextStr);

            // Cancels pending fade and hide runs from an earlier message, so the new popup gets
            // the full display time.
            handler.removeCallbacks(fadeHeadRunnable);
            hideHandler.removeCallbacks(hidePopupRunnable);

            final WindowManager.LayoutParams chatHeadParams = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) messagePopup.getLayoutParams();

            // The popup content matches the head's height. In the default style its width leaves
            // one head width on each side: on a 1080 wide screen with a 100 px head it is 880.
            popupContent.getLayoutParams().height = chatHeadView.getHeight();
            if (settings.getInt(NheadConstants.HEAD_STYLE_KEY) == NheadConstants.STYLE_ALTERNATE) {
                popupContent.getLayoutParams().width = screenSize.x - chatHeadView.getWidth() - AppUtils.dpToPx(getBaseContext(), 50);
            } else {
                popupContent.getLayoutParams().width = screenSize.x - chatHeadView.getWidth() * 2;
            }

            // Head on the left: the popup starts right after the head image. Example with the head
            // at x 0 and a 100 px image in the default style: the popup is placed at x 100 and
            // reaches 980.
            if (headOnLeft) {
                if (settings.getInt(NheadConstants.HEAD_STYLE_KEY) == NheadConstants.STYLE_ALTERNATE) {
                    layoutParams.x = chatHeadParams.x + chatHeadImage.getWidth() + (chatHeadImage.getWidth() / 2);
                } else {
                    layoutParams.x = chatHeadParams.x + chatHeadImage.getWidth();
                }

                layoutParams.y = chatHeadParams.y;
                popupContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                // Head on the right: the screen width is subtracted from the head's x. Example on
                // a 1080 screen where head view and image are both 100 px, head at x 980, default
                // style: x = 980 - 1080 + 200 = 100, so the 880 px popup ends where the head
                // begins.
                if (settings.getInt(NheadConstants.HEAD_STYLE_KEY) == NheadConstants.STYLE_ALTERNATE) {
                    layoutParams.x = chatHeadParams.x - screenSize.x - (chatHeadImage.getWidth() / 2) + chatHeadImage.getWidth() + AppUtils.dpToPx(getBaseContext(), 50);
                } else {
                    layoutParams.x = chatHeadParams.x - screenSize.x + chatHeadImage.getWidth() * 2;
                }

                layoutParams.y = chatHeadParams.y;
                popupContent.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }


            messagePopup.setVisibility(View.VISIBLE);
            popupContent.setVisibility(View.VISIBLE);

            try {
                windowManager.updateViewLayout(messagePopup, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The head is fully opaque while the popup is visible; fadeHeadRunnable lowers it
            // again.
            if (chatHeadImage != null) {
                chatHeadImage.setImageAlpha(NheadConstants.ALPHA_FULL);
            }

            // The stored value is an index into TIMEOUT_OPTIONS and must lie within its bounds.
            // Both runnables use the same delay, so hiding and fading happen together.
            int delay = settings.getInt(NheadConstants.NOTIFICATION_SHOW_TIME_KEY);

            hideHandler.postDelayed(hidePopupRunnable, NheadConstants.TIMEOUT_OPTIONS[delay]);
            handler.postDelayed(fadeHeadRunnable, NheadConstants.TIMEOUT_OPTIONS[delay]);

            try {
                // While the list is open, the new item goes to position 0 and the adapter for the
                // current listType is refreshed. A failure here is only logged and leaves the
                // popup shown.
                if (messagesList != null && messagesListShown) {
                    if (notifications != null) {
                        notifications.add(0, sMsg);
                        if (listType == 0)
                            messageAdapter.notifyDataSetChanged();
                        else if (listType == 1)
                            tinderAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {
                Log.e("chat head service", ex.getMessage());
            }
        }
    }

    /**
     * Sets readState to 0 on every in-memory item that matches item, without touching the
     * database. Before Lollipop a match needs the same package and id and equal tags, where a null
     * tag on either side counts as equal; from Lollipop on, the notification key alone decides. An
     * item with a null field throws a NullPointerException that is printed, and the loop continues
     * with the next item.
     */
    final void markAsRead(NotificationItem item) {
        if (AppUtils.isPreLollipop()) {
            for (int i = 0; i < notifications.size(); i++) {
                try {
                    if (notifications.get(i).packageName.equals(item.packageName)) {
                        if (notifications.get(i).tag == null || item.tag == null || notifications.get(i).tag.equals(item.tag)) {
                            if (notifications.get(i).id == item.id) {
                                notifications.get(i).readState = 0;
                            }
                        }
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < notifications.size(); i++) {
                try {
                    if (notifications.get(i).key.equals(item.key)) {
                        notifications.get(i).readState = 0;
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the overlay windows in this order: remove target, head, popup, list, wiring each one's
     * listeners. The viewsCreated flag makes later calls return at once, so no window is added
     * twice. loadPreferences must already have set settings, database, headStyle and listType. The
     * head is placed at its saved position and snapped to an edge right away.
     */
    private void createViews() {
        if (viewsCreated)
            return;
        else
            viewsCreated = true;

        // The window manager is obtained here, so onConfigurationChanged and onDestroy depend on
        // createViews having run.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The remove target is added hidden; a long press shows it and centres it near the bottom.
        removeTargetView = (RelativeLayout) inflater.inflate(R.layout.remove, null);

        WindowManager.LayoutParams rmvParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);

        rmvParams.gravity = Gravity.TOP | Gravity.LEFT;

        removeTargetView.setVisibility(View.GONE);

        removeImage = removeTargetView.findViewById(R.id.remove_img);

        rmvParams.windowAnimations = android.R.style.Animation_Toast;

        windowManager.addView(removeTargetView, rmvParams);

        /* chat head view */

        if (headStyle == NheadConstants.STYLE_DEFAULT) {
            // headStyle picks the round or rectangular head layout; both must contain chathead_img
            // and notification_count.
            chatHeadView = (RelativeLayout) inflater.inflate(R.layout.chathead, null);
        } else if (headStyle == NheadConstants.STYLE_ALTERNATE) {
            chatHeadView = (RelativeLayout) inflater.inflate(R.layout.chathead_rect, null);
        }

        chatHeadImage = chatHeadView.findViewById(R.id.chathead_img);

        final int prefOpacityMode = AppUtils.getPreferredMode(settings);
        int opacityValue = (int) (NheadConstants.ALPHA_FULL / 100.0 * prefOpacityMode);
        chatHeadImage.setImageAlpha(opacityValue);

        badgeCount = chatHeadView.findViewById(R.id.notification_count);

        // The badge starts from the count persisted in Prefs, so the unread count survives a
        // service restart.
        notificationCount = Prefs.getInstance(ChatHeadService.this).getInt("NOTIFICATION_COUNT");
        database.getAllNotifications();

        if (notificationCount <= 0) {
            badgeCount.setVisibility(View.GONE);
        } else {
            badgeCount.setVisibility(View.VISIBLE);
            badgeCount.setText(notificationCount + "");
        }

        // Screen size is measured here and again on configuration changes; the snap, popup and
        // remove-zone math all read it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            screenSize.set(width, height);
        }

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Restores the saved head position. With TOP|LEFT gravity, x and y are offsets from the
        // top-left corner.
        params.x = headPosX;
        params.y = headPosY;
        params.windowAnimations = android.R.style.Animation_Dialog;


        windowManager.addView(chatHeadView, params);

        snapToEdge(headPosX);

        // Handles every touch on the head. Down starts a 300 ms long-press timer and records the
        // start points. Move drags the head or, after a long press, checks the remove zone. Up
        // either stops the service or toggles the list on a quick tap, then snaps the head to the
        // nearer edge.
        chatHeadView.setOnTouchListener(new View.OnTouchListener() {

            // Per-listener gesture state. savedWidth and savedHeight keep the remove image's
            // normal size so it can be restored after being enlarged.
            long time_start = 0, time_end = 0;
            boolean longPressed = false;

            int savedHeight = 0, savedWidth = 0;


            Handler longClickHandler = new Handler();
            // Fires 300 ms after a press that has not been released. It shows the remove target
            // and moves it to the bottom centre through chathead_longclick.
            Runnable runnable_longClick = new Runnable() {
                @Override
                public void run() {
                    Log.d(AppUtils.logPrefix, "Into runnable_longClick");
                    longPressed = true;
                    removeTargetView.setVisibility(View.VISIBLE);
                    chathead_longclick();
                }
            };

            // Set while the finger is inside the remove zone during a long-press drag; a release
            // in that state stops the service.
            boolean removing = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();

                int x_cord = (int) event.getRawX();
                int y_cord = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        time_start = System.currentTimeMillis();
                        // Same 300 ms threshold as the tap check on release, so a press held long
                        // enough to count as a long press no longer counts as a tap.
                        longClickHandler.postDelayed(runnable_longClick, 300);

                        savedWidth = removeImage.getLayoutParams().width;
                        savedHeight = removeImage.getLayoutParams().height;

                        touchDownX = x_cord;
                        touchDownY = y_cord;
                        windowStartX = params.x;
                        windowStartY = params.y;

                        // Touching the head dismisses any popup and cancels its pending hide.
                        if (messagePopup != null) {
                            messagePopup.setVisibility(View.GONE);
                            hideHandler.removeCallbacks(hidePopupRunnable);
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        longPressed = false;

                        // Hides the target and restores the remove image's saved size, whether or
                        // not the head was dropped on it.
                        removeTargetView.setVisibility(View.GONE);
                        removeImage.getLayoutParams().height = savedHeight;
                        removeImage.getLayoutParams().width = savedWidth;
                        longClickHandler.removeCallbacks(runnable_longClick);

                        // Dropping on the remove target stops the service, and onDestroy then
                        // removes all windows. The break skips the snap below.
                        if (removing) {
                            stopService(new Intent(ChatHeadService.this, ChatHeadService.class));
                            removing = false;
                            break;
                        }

                        // A tap needs both axes to move less than 10 dp between the down and up
                        // raw coordinates, and the press to last under 300 ms.
                        int xDiff = x_cord - touchDownX;
                        int yDiff = y_cord - touchDownY;

                        // A press that barely moved is treated as a click
                        if (Math.abs(xDiff) < AppUtils.dpToPx(ChatHeadService.this, 10) && Math.abs(yDiff) < AppUtils.dpToPx(ChatHeadService.this, 10)) {
                            time_end = System.currentTimeMillis();
                            //if time elapsed is less than 300 ms
                            if (time_end - time_start < 300) {
                                // A tap toggles the list. An open list closes through
                                // hideMessageList; otherwise the list is filled, the head raised,
                                // and the list window re-added.
                                if (messagesList != null && messagesListShown) {
                                    messagesList.setVisibility(View.GONE);
                                    messagesListShown = false;
                                    hideMessageList();
                                } else {
                                    database.getAllNotifications();
                                    messagesListShown = true;
                                    // Read now and used further down to choose the list window's
                                    // type.
                                    boolean shouldShowOnLockScreen = settings.getBoolean(AppUtils.keyShowOnLockScreen);
                                    messagesList.setVisibility(View.VISIBLE);

                                    // RecyclerView mode: listeners and a new adapter are set up on
                                    // every opening, filled from a fresh database read.
                                    if (listType == 0) {
                                        applyTheme();
                                        messagesListShown = true;

                                        final RecyclerView recyclerView = messagesList.findViewById(R.id.notifications_list_view);
                                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                        // Reuses the ItemClickSupport already stored in the
                                        // RecyclerView's tag and creates one only when absent.
                                        // Clicks go to onItemClick with type 0.
                                        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);

                                        if (itemClickSupport == null) {
                                            itemClickSupport = new ItemClickSupport(recyclerView);
                                        }

                                        itemClickSupport.itemClickListener = new ItemClickSupport.ItemClickListener() {
                                            @Override
                                            public void onItemClick(RecyclerView recyclerView, int position, View v, int type) {
                                                ChatHeadService.this.onItemClick(position, 0);
                                            }
                                        };

                                        ImageView startAppLauncherButton = messagesList.findViewById(R.id.start_music_head);
                                        ImageView markAllReadButton = messagesList.findViewById(R.id.mark_all_read);
                                        ImageView deleteAllButton = messagesList.findViewById(R.id.delete_all);
                                        muteButton = messagesList.findViewById(R.id.mute);

                                        // The mute icon reflects AppUtils.keyIsMute. A click
                                        // re-reads the stored value, flips it, shows a toast and
                                        // saves it back.
                                        muted = settings.getBoolean(AppUtils.keyIsMute);

                                        if (muted == true) {
                                            muteButton.setImageResource(R.drawable.vector_drawable_bell_off_umute);
                                        } else {
                                            muteButton.setImageResource(R.drawable.vector_drawable_bell_mute);
                                        }

                                        muteButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                muted = settings.getBoolean(AppUtils.keyIsMute);
                                                if (muted == true) {
                                                    muted = false;
                                                    Toast.makeText(ChatHeadService.this, getString(R.string.nhead_enabled), Toast.LENGTH_SHORT).show();
                                                    muteButton.setImageResource(R.drawable.vector_drawable_bell_mute);
                                                } else {
                                                    muted = true;
                                                    Toast.makeText(ChatHeadService.this, getString(R.string.nhead_disabled), Toast.LENGTH_SHORT).show();
                                                    muteButton.setImageResource(R.drawable.vector_drawable_bell_off_umute);
                                                }
                                                settings.putBoolean(AppUtils.keyIsMute, muted);
                                            }
                                        });


                                        // Clear all: posts a CLEAR_ALL PackageHolder, zeroes the
                                        // count and badge, empties the list and deletes every row
                                        // of the notifications table. The service may then stop if
                                        // auto close is on.
                                        deleteAllButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                NotificationHolders.PackageHolder packageHolder = new NotificationHolders.PackageHolder("CLEAR_ALL");
                                                EventBus.getDefault().post(packageHolder);
                                                notificationCount = 0;
                                                badgeCount.setVisibility(View.GONE);
                                                notifications.clear();
                                                database.getWritableDatabase().delete("notifications", null, null);
                                                messageAdapter.notifyDataSetChanged();
                                                Toast.makeText(ChatHeadService.this, getString(R.string.deleted_all), Toast.LENGTH_SHORT).show();
                                                stopIfIdle();
                                            }
                                        });

                                        // Mark all read: posts the same CLEAR_ALL event, stores a
                                        // count of 0, and sets is_unread to 0 on every row and
                                        // readState to 0 on every in-memory item, keeping the
                                        // rows.
                                        markAllReadButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                NotificationHolders.PackageHolder packageHolder = new NotificationHolders.PackageHolder("CLEAR_ALL");
                                                EventBus.getDefault().post(packageHolder);
                                                Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", 0);
                                                notificationCount = 0;
                                                badgeCount.setVisibility(View.GONE);
                                                SQLiteDatabase db = database.getWritableDatabase();
                                                ContentValues cv = new ContentValues();
                                                cv.put("is_unread", 0);
                                                db.update("notifications", cv, null, null);
                                                for (int i = 0; i < notifications.size(); i++) {
                                                    notifications.get(i).readState = 0;
                                                }
                                                messageAdapter.notifyDataSetChanged();
                                                Toast.makeText(ChatHeadService.this, getString(R.string.marked_all_read), Toast.LENGTH_SHORT).show();
                                                stopIfIdle();
                                            }
                                        });

                                        startAppLauncherButton.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                AppUtils.showMusicTip(getApplicationContext());
                                            }
                                        });

                                        // A new list and a new adapter are built on every opening,
                                        // so the adapter always holds the current list instance.
                                        notifications = new ArrayList<NotificationItem>();

                                        allNotifications = database.getAllNotifications();
                                        notifications.addAll(allNotifications);
                                        messageAdapter = new NotificationAdapter(ChatHeadService.this, ChatHeadService.this, notifications, listType);
                                        recyclerView.setAdapter(messageAdapter);

                                        TypedValue typedValue = new TypedValue();
                                        ChatHeadService.this.getTheme().resolveAttribute(R.attr.notificationItemBackground, typedValue, true);
                                        itemBackgroundColor = typedValue.data;

                                        // Allows swipes in both horizontal directions and no drag
                                        // moves.
                                        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                                            @Override
                                            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                                                return false;
                                            }

                                            @Override
                                            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                                                // The position is read before any removal; every
                                                // branch ends by removing that index and refreshing
                                                // the adapter.
                                                final int position = viewHolder.getAdapterPosition();

                                                // A left swipe deletes the notification. Any other
                                                // direction marks it read, or deletes it when
                                                // DELETE_AFTER_READ is set.
                                                if (direction == ItemTouchHelper.LEFT) {
                                                    // Left swipe: the EventBus event is posted and the
                                                    // row deleted before the item leaves the list. Only
                                                    // an unread item (readState 1) lowers the count. For
                                                    // example, a count of 1 becomes 0, hides the badge
                                                    // and may stop the service.
                                                    Log.i(logTag, "delete");
                                                    NotificationHolders.NotificationItemHolder notificationItem = new NotificationHolders.NotificationItemHolder(notifications.get(position));
                                                    EventBus.getDefault().post(notificationItem);
                                                    database.deleteNotification(notifications.get(position));

                                                    if (notifications.get(position).readState == 1) {
                                                        notificationCount--;
                                                        Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);

                                                        if (notificationCount <= 0) {
                                                            badgeCount.setVisibility(View.GONE);
                                                            stopIfIdle();
                                                        } else {
                                                            badgeCount.setVisibility(View.VISIBLE);
                                                            badgeCount.setText(notificationCount + "");
                                                        }
                                                    }
                                                    notifications.remove(position);
                                                    messageAdapter.notifyDataSetChanged();
                                                } else {
                                                    // Any other swipe marks the row read, or deletes it
                                                    // when DELETE_AFTER_READ is on. It then marks
                                                    // matching in-memory items read and drops the item
                                                    // from the list, and the badge shows the current
                                                    // count.
                                                    Log.i(logTag, "read");

                                                    NotificationHolders.NotificationItemHolder notificationItem = new NotificationHolders.NotificationItemHolder(notifications.get(position));
                                                    EventBus.getDefault().post(notificationItem);

                                                    if (!settings.getBoolean(NheadConstants.DELETE_AFTER_READ_KEY)) {
                                                        database.markRead(notifications.get(position));
                                                    } else {
                                                        database.deleteNotification(notifications.get(position));
                                                    }
                                                    markAsRead(notifications.get(position));
                                                    database.getAllNotifications();
                                                    if (notificationCount <= 0) {
                                                        badgeCount.setVisibility(View.GONE);
                                                        stopIfIdle();
                                                    } else {
                                                        badgeCount.setVisibility(View.VISIBLE);
                                                        badgeCount.setText(notificationCount + "");
                                                    }
                                                    notifications.remove(position);
                                                    messageAdapter.notifyDataSetChanged();
                                                }
                                            }

                                            @Override
                                            public boolean isLongPressDragEnabled() {
                                                return false;
                                            }

                                            @Override
                                            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                                                // While swiping, a band of itemBackgroundColor
                                                // is drawn over the uncovered area with an icon:
                                                // done on the left when dX > 0, delete on the right
                                                // otherwise.
                                                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                                                    // The icon is a square one third of the row height,
                                                    // inset by that same third. Example: a 90 px row
                                                    // gives a 30 px icon spanning 30 to 60 px in from
                                                    // the edge and 30 px from top and bottom.
                                                    View itemView = viewHolder.itemView;
                                                    float height = itemView.getBottom() - itemView.getTop();
                                                    float width = height / 3;
                                                    if (dX > 0) {
                                                        paint.setColor(itemBackgroundColor);
                                                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                                                        c.drawRect(background, paint);
                                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_done);
                                                        RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2 * width, itemView.getBottom() - width);
                                                        c.drawBitmap(bitmap, null, icon_dest, paint);
                                                    } else {
                                                        paint.setColor(itemBackgroundColor);
                                                        // Left side follows the item's right side plus the negative displacement dX
                                                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                                                        c.drawRect(background, paint);

                                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.id_delete);
                                                        RectF icon_dest = new RectF(itemView.getRight() - 2 * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width);
                                                        c.drawBitmap(bitmap, null, icon_dest, paint);
                                                    }
                                                }
                                                // Calling the default implementation after painting
                                                // the band lets ItemTouchHelper move the row itself
                                                // by dX.
                                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                                            }
                                        };


                                        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
                                        itemTouchHelper.attachToRecyclerView(recyclerView);
                                        if (notificationCount <= 0) {
                                            badgeCount.setVisibility(View.GONE);
                                        } else {
                                            badgeCount.setVisibility(View.VISIBLE);
                                            badgeCount.setText(notificationCount + "");
                                        }

                                    } else if (listType == 1) {

                                        /* Tinder style List View */

                                        muted = settings.getBoolean(AppUtils.keyIsMute);
                                        // Card stack mode: when a list exists it is cleared and
                                        // refilled in place, so the adapter, created only on the
                                        // first opening, keeps seeing the current items.
                                        messagesListShown = true;

                                        if (notifications == null) {
                                            notifications = database.getAllNotifications();
                                        } else {
                                            notifications.clear();
                                            List<NotificationItem> list = database.getAllNotifications();
                                            notifications.addAll(list);
                                        }

                                        NotificationItem msgCardDummy;

                                        // A placeholder card always goes first: an all-caught-up
                                        // card when there are no notifications, otherwise a locked
                                        // card with postTime 1. A locked card already present, as
                                        // judged by NotificationItem.equals, is removed before the
                                        // new one is inserted at position 0.
                                        if (notifications.size() <= 0) {
                                            msgCardDummy = new NotificationItem();
                                            msgCardDummy.text = "Info";
                                            msgCardDummy.subText = "All Notifications Caught Up";
                                            msgCardDummy.title = "All Notifications Caught Up";
                                            msgCardDummy.key = "KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD";
                                            msgCardDummy.postTime = System.currentTimeMillis();
                                            msgCardDummy.packageName = getApplicationContext().getPackageName();
                                        } else {

                                            msgCardDummy = new NotificationItem();
                                            msgCardDummy.text = "Lock Screen";
                                            msgCardDummy.title = "Notifications Locked";
                                            msgCardDummy.subText = "Swipe Left/Right to Unlock";
                                            msgCardDummy.key = "KEY_NOTIFICATION_VIEW_LOCK_SCREEN";
                                            msgCardDummy.postTime = 1;
                                            msgCardDummy.packageName = getApplicationContext().getPackageName();

                                            if (notifications.contains(msgCardDummy)) {
                                                notifications.remove(msgCardDummy);
                                            }
                                        }
                                        notifications.add(0, msgCardDummy);

                                        // The swipe view and its adapter are looked up and created
                                        // once, then reused on every opening.
                                        if (swipeView == null)
                                            swipeView = messagesList.findViewById(R.id.notifications_list_view);

                                        if (tinderAdapter == null) {
                                            tinderAdapter = new NotificationAdapter2(ChatHeadService.this, ChatHeadService.this, notifications, listType);
                                            swipeView.setAdapter(tinderAdapter);
                                        }

                                        tinderAdapter.notifyDataSetChanged();

                                        // Listeners are attached only on the first opening. They
                                        // read notifications and tinderAdapter at call time, so
                                        // they follow later refills.
                                        if (!swipeListenerAttached) {
                                            swipeView.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
                                                @Override
                                                public void removeFirstObjectInAdapter() {
                                                    Log.i(logTag, "removeFirstObjectInAdapter");
                                                }

                                                @Override
                                                public void onLeftCardExit(Object dataObject) {
                                                    Log.i(logTag, "left swipe");
                                                    NotificationItem item = (NotificationItem) dataObject;
                                                    int n = notifications.indexOf(item);

                                                    // Swiping a placeholder card only removes it; if
                                                    // that empties the list, the window closes.
                                                    if (item.key != null && (item.key.equals("KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD") || item.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN"))) {
                                                        if (n >= 0)
                                                            notifications.remove(n);

                                                        tinderAdapter.notifyDataSetChanged();

                                                        if (notifications.size() == 0) {
                                                            messagesList.setVisibility(View.GONE);
                                                            messagesListShown = false;
                                                            hideMessageList();
                                                        }

                                                    } else if (n >= 0) {
                                                        // Left swipe on a real card posts the event and
                                                        // deletes the row. If the card was unread, it also
                                                        // lowers the count, stores it and updates the badge,
                                                        // before removing the card.
                                                        NotificationHolders.NotificationItemHolder notificationItem = new NotificationHolders.NotificationItemHolder(notifications.get(n));
                                                        EventBus.getDefault().post(notificationItem);

                                                        database.deleteNotification(notifications.get(n));
                                                        if (notifications.get(n).readState == 1) {
                                                            notificationCount--;
                                                            database.getAllNotifications();
                                                            Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);

                                                            if (notificationCount <= 0) {
                                                                badgeCount.setVisibility(View.GONE);
                                                            } else {
                                                                badgeCount.setVisibility(View.VISIBLE);
                                                                badgeCount.setText(notificationCount + "");
                                                            }

                                                        }
                                                        notifications.remove(n);
                                                        tinderAdapter.notifyDataSetChanged();
                                                        if (notifications.size() == 0) {
                                                            messagesList.setVisibility(View.GONE);
                                                            messagesListShown = false;
                                                            hideMessageList();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onRightCardExit(Object dataObject) {
                                                    Log.i(logTag, "right swipe");
                                                    NotificationItem item = (NotificationItem) dataObject;
                                                    int n = notifications.indexOf(item);

                                                    if (item.key != null && (item.key.equals("KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD") || item.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN"))) {
                                                        if (n >= 0)
                                                            notifications.remove(n);

                                                        tinderAdapter.notifyDataSetChanged();

                                                        if (notifications.size() == 0) {
                                                            messagesList.setVisibility(View.GONE);
                                                            messagesListShown = false;
                                                            hideMessageList();
                                                        }

                                                    } else if (n >= 0) {
                                                        // Right swipe on a real card posts the event and
                                                        // removes the card without changing its database row
                                                        // or the count here.
                                                        NotificationHolders.NotificationItemHolder notificationItem = new NotificationHolders.NotificationItemHolder(notifications.get(n));
                                                        EventBus.getDefault().post(notificationItem);
                                                        notifications.remove(n);
                                                        tinderAdapter.notifyDataSetChanged();
                                                        if (notifications.size() == 0) {
                                                            messagesList.setVisibility(View.GONE);
                                                            messagesListShown = false;
                                                            hideMessageList();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onAdapterAboutToEmpty(int itemsInAdapter) {
                                                    Log.i(logTag, "onAdapterAboutToempty");
                                                }

                                                // scrollProgressPercent is negative for a drag one
                                                // way and positive the other. A value of -0.4 gives
                                                // the right indicator alpha 0.4 and the left one 0;
                                                // a value of 0.4 does the reverse. The card
                                                // background is hidden during the drag.
                                                @Override
                                                public void onScroll(float scrollProgressPercent) {
                                                    View view = swipeView.getSelectedView();
                                                    (view.findViewById(R.id.background)).setAlpha(0);
                                                    (view.findViewById(R.id.item_swipe_right_indicator)).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                                                    (view.findViewById(R.id.item_swipe_left_indicator)).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                                                }
                                            });

                                            swipeView.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClicked(int itemPosition, Object clickedItem) {
                                                    Log.i(logTag, "on tinder item click");
                                                    NotificationItem item = (NotificationItem) clickedItem;
                                                    int n = notifications.indexOf(item);

                                                    // Tapping a placeholder removes it, and an item no
                                                    // longer in the list removes position 0. Otherwise
                                                    // the click goes to onItemClick with type 1, which
                                                    // also drops position 0 afterwards.
                                                    if (item.key != null && (item.key.equals("KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD") || item.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN"))) {
                                                        if (n >= 0)
                                                            notifications.remove(n);

                                                        tinderAdapter.notifyDataSetChanged();

                                                    } else if (n < 0) {
                                                        notifications.remove(0);
                                                        tinderAdapter.notifyDataSetChanged();
                                                    } else {
                                                        View view = swipeView.getSelectedView();
                                                        (view.findViewById(R.id.background)).setAlpha(0);
                                                        onItemClick(n, 1);
                                                    }
                                                }
                                            });

                                            if (notificationCount <= 0) {
                                                badgeCount.setVisibility(View.GONE);
                                            } else {
                                                badgeCount.setVisibility(View.VISIBLE);
                                                badgeCount.setText(notificationCount + "");
                                            }
                                        }

                                        swipeListenerAttached = true;
                                    }

                                    // Opening the list raises the head to 20 percent of the list
                                    // height: with messagesHeight 1344 the head moves to y 268.
                                    // hideMessageList restores the saved y.
                                    WindowManager.LayoutParams headParams = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
                                    headParams.y = (messagesHeight * 20) / 100;
                                    windowManager.updateViewLayout(chatHeadView, headParams);


                                    // The window type follows the lock-screen setting: when it is
                                    // on, a system error window shown over the lock screen;
                                    // otherwise a phone window. Neither sets FLAG_NOT_FOCUSABLE,
                                    // so the list can take key focus for the key handling in
                                    // keyInterceptLayout.
                                    final WindowManager.LayoutParams messagesListParams;
                                    if (shouldShowOnLockScreen)
                                        messagesListParams = new WindowManager.LayoutParams(
                                                WindowManager.LayoutParams.MATCH_PARENT,
                                                messagesHeight,
                                                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                                                PixelFormat.TRANSLUCENT);
                                    else
                                        messagesListParams = new WindowManager.LayoutParams(
                                                WindowManager.LayoutParams.MATCH_PARENT,
                                                messagesHeight,
                                                WindowManager.LayoutParams.TYPE_PHONE,
                                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                                PixelFormat.TRANSLUCENT);


                                    messagesListParams.gravity = Gravity.BOTTOM;
                                    messagesListParams.windowAnimations = android.R.style.Animation_Toast;

                                    // The window is removed and re-added because the window type
                                    // cannot be changed through updateViewLayout once the window
                                    // has been added.
                                    windowManager.removeView(messagesList);
                                    windowManager.addView(messagesList, messagesListParams);

                                    database.getAllNotifications();
                                    if (notificationCount <= 0) {
                                        badgeCount.setVisibility(View.GONE);
                                    } else {
                                        badgeCount.setVisibility(View.VISIBLE);
                                        badgeCount.setText(notificationCount + "");
                                    }

                                    // Persists the count so a later createViews shows the same
                                    // badge.
                                    Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);

                                    if (chatHeadImage != null) {

                                        chatHeadImage.setImageAlpha(NheadConstants.ALPHA_FULL);
                                    }
                                }
                            }
                        }

                        // Cleared after every release that did not stop the service, so the next
                        // gesture starts outside the remove zone.
                        removing = false;

                        // The snap uses the release's raw x. stopIfIdle clears snapEnabled, so a
                        // service stopping during this release does not animate.
                        if (snapEnabled) {
                            snapToEdge(x_cord);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The head cannot be dragged while the list is open.
                        if (messagesList != null && messagesListShown) {
                            break;
                        }

                        int xDiff2 = x_cord - touchDownX;
                        int yDiff2 = y_cord - touchDownY;

                        // New position is the window's position at down plus the finger's travel.
                        // Example: down at x 500 with the window at 0, finger now at 620, puts the
                        // head at 120.
                        int windowX = xDiff2 + windowStartX;
                        int windowY = yDiff2 + windowStartY;

                        // After a long press, the remove zone spans 1.5 times the remove image's
                        // width on each side of the screen centre, and the bottom 1.5 times its
                        // height. Example on 1080 by 1920 with a 100 by 100 image: x from 390 to
                        // 690, and y from 1770 down.
                        if (longPressed) {
                            int vWidth = (int) (savedWidth * 1.5);
                            int vHeight = (int) (savedHeight * 1.5);

                            int left = (screenSize.x / 2) - vWidth;
                            int right = (screenSize.x / 2) + vWidth;
                            int bottom = screenSize.y - vHeight;


                            // Outside the zone, the image returns to normal size, the target is
                            // re-centred at the bottom, and the head follows the finger.
                            if (x_cord < left || x_cord > right || y_cord < bottom) {
                                removing = false;
                                removeImage.getLayoutParams().height = savedHeight;
                                removeImage.getLayoutParams().width = savedWidth;

                                final WindowManager.LayoutParams rmv_params = (WindowManager.LayoutParams) removeTargetView.getLayoutParams();
                                final int x = (screenSize.x - removeTargetView.getWidth()) / 2;
                                final int y = screenSize.y - (removeTargetView.getHeight() + (getStatusBarOffset()));

                                rmv_params.x = x;
                                rmv_params.y = y;

                                windowManager.updateViewLayout(removeTargetView, rmv_params);
                            } else {
                                // Inside the zone, the image is enlarged by half once, which is
                                // detected by it still having its saved height. The head is
                                // centred over the target and held there instead of following the
                                // finger.
                                removing = true;

                                int x = (int) ((screenSize.x - savedHeight * 1.5) / 2.0);
                                int y = (int) (screenSize.y - (savedWidth * 1.5 + getStatusBarOffset()));

                                if ((removeImage.getLayoutParams().height == (savedHeight))) {
                                    removeImage.getLayoutParams().height = (int) (savedHeight * 1.5);
                                    removeImage.getLayoutParams().width = (int) (savedWidth * 1.5);

                                    final WindowManager.LayoutParams rmv_params = (WindowManager.LayoutParams) removeTargetView.getLayoutParams();

                                    rmv_params.x = x;
                                    rmv_params.y = y;

                                    windowManager.updateViewLayout(removeTargetView, rmv_params);
                                }

                                // Centring offset is half the size difference between target and
                                // head, taken as an absolute value so either one may be larger.
                                int x_pos_head = x + (Math.abs(removeTargetView.getWidth() - chatHeadView.getWidth()) / 2);
                                int y_pos_head = y + (Math.abs(removeTargetView.getHeight() - chatHeadView.getHeight()) / 2);

                                params.x = x_pos_head;
                                params.y = y_pos_head;

                                windowManager.updateViewLayout(chatHeadView, params);
                                break;
                            }
                        }

                        params.x = windowX;
                        params.y = windowY;

                        windowManager.updateViewLayout(chatHeadView, params);
                        break;
                    default:
                        break;
                }

                // Every touch is consumed, so the head window handles the whole gesture.
                return true;
            }
        });

        /* Popup window for displaying notification items */

        messagePopup = (LinearLayout) inflater.inflate(R.layout.txt, null);

        actionsLayout = messagePopup.findViewById(R.id.actions);
        messageContainer = messagePopup.findViewById(R.id.messages);

        titleText = messagePopup.findViewById(R.id.notification_title);
        appNameText = messagePopup.findViewById(R.id.app_name);
        summaryText = messagePopup.findViewById(R.id.sumary);
        appIconView = messagePopup.findViewById(R.id.app_icon);
        popupContent = messagePopup.findViewById(R.id.txt_linearlayout);
        ImageView closeButton = messagePopup.findViewById(R.id.iv_close);

        // Closing the popup restores the head's preferred opacity, unless the list is visible.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messagePopup != null) {


                    messagePopup.setVisibility(View.GONE);

                }
                if (messagesList.getVisibility() != View.VISIBLE)
                    if (chatHeadImage != null) {
                        int opacityValue = (int) (AppUtils.getPreferredMode(settings) * (NheadConstants.ALPHA_FULL / 100.0));
                        chatHeadImage.setImageAlpha(opacityValue);
                    }


            }
        });
        // Tapping the popup treats currentNotification as read. The count drops by one, the row is
        // marked read or deleted per DELETE_AFTER_READ, an event is posted, and the count is
        // stored and the badge updated. Any open list is then closed and the item's content intent
        // sent.
        popupContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PendingIntent pIntent;
                try {
                    if (popupContent != null) {
                        popupContent.setVisibility(View.GONE);
                        notificationCount--;
                        if (!settings.getBoolean(NheadConstants.DELETE_AFTER_READ_KEY)) {
                            database.markRead(currentNotification);
                        } else {
                            database.deleteNotification(currentNotification);
                        }

                        NotificationHolders.NotificationItemHolder notificationItem = new NotificationHolders.NotificationItemHolder(currentNotification);
                        EventBus.getDefault().post(notificationItem);

                        database.getAllNotifications();
                        Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);

                        if (notificationCount <= 0) {
                            badgeCount.setVisibility(View.GONE);
                            stopIfIdle();
                        } else {
                            badgeCount.setVisibility(View.VISIBLE);
                            badgeCount.setText(notificationCount + "");
                        }
                    }

                    if (currentNotification.contentIntent != null) {
                        if (messagesList != null && messagesListShown) {
                            messagesList.setVisibility(View.GONE);
                            hideMessageList();
                        }
                        pIntent = currentNotification.contentIntent;
                        pIntent.send();
                    }

                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        });

        // The popup is a phone window that never takes focus, anchored top-left and positioned
        // later by showMessage.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;

        messagePopup.setVisibility(View.GONE);

        windowManager.addView(messagePopup, layoutParams);

        /* Notifications list */

        LinearLayout keyInterceptLayout = new LinearLayout(getApplicationContext()) {

            // The key still goes through normal dispatch afterwards, and nothing changes when the
            // list is already closed.
            @Override
            @Keep
            public boolean dispatchKeyEvent(KeyEvent event) {

                // Back, home, volume and camera keys close the list
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_HOME) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA)) {
                    Log.i("chatheadservice", "dev321");
                    if (messagesList != null && messagesListShown) {
                        messagesList.setVisibility(View.GONE);
                        hideMessageList();

                    }
                }

                return super.dispatchKeyEvent(event);
            }

            @Override
            @Keep
            public void onCloseSystemDialogs(String reason) {
                if (messagesList != null && messagesListShown) {
                    messagesList.setVisibility(View.GONE);
                    hideMessageList();
                }
            }
        };
        // The layout must be focusable and hold focus to receive key events at all.
        keyInterceptLayout.setFocusable(true);
        keyInterceptLayout.setFocusableInTouchMode(true);
        keyInterceptLayout.requestFocus();

        // Inflating with a root attaches the layout to keyInterceptLayout and returns that root,
        // so messagesList is the key-intercepting layout itself.
        if (listType == 0) {
            messagesList = (LinearLayout) inflater.inflate(R.layout.default_messages_list, keyInterceptLayout);
        } else if (listType == 1) {

            messagesList = (LinearLayout) inflater.inflate(R.layout.tinder_messages_list, keyInterceptLayout);
        }

        // The landscape height comes from the stored screen width, because in landscape the
        // portrait width becomes the height.
        portraitHeight = settings.getInt(AppUtils.keyScreenHeight);
        landscapeHeight = settings.getInt(AppUtils.keyScreenWidth);

        // Example: a stored height of 1920 gives a 1344 px list.
        messagesHeight = ((portraitHeight * 70) / 100);
        WindowManager.LayoutParams messagesListParams;

        if (!settings.getBoolean(AppUtils.keyShowOnLockScreen)) {
            messagesListParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    messagesHeight,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            messagesListParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    messagesHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        }

        messagesListParams.windowAnimations = android.R.style.Animation_Dialog;
        messagesListParams.gravity = Gravity.BOTTOM;

        messagesList.setVisibility(View.GONE);

        // Touches the list's children do not consume, including outside touches reported through
        // FLAG_WATCH_OUTSIDE_TOUCH, close the list.
        messagesList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (messagesList != null && messagesListShown) {
                    messagesList.setVisibility(View.GONE);
                    hideMessageList();
                }
                return true;
            }
        });

        windowManager.addView(messagesList, messagesListParams);
    }

    /**
     * Fixed 25 dp estimate, rounded up: at density 2.75 it is ceil(68.75) = 69 px.
     */
    private int getStatusBarOffset() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Creates the database helper and settings, then restores the saved head position and side, or
     * writes 0, 200 and the left side on first run. It then reads the list type, head style and
     * theme. This must run before createViews, which reads all of these.
     */
    private void loadPreferences() {
        database = new NotificationDatabase(this);
        settings = Prefs.getInstance(this);

        if (settings.getBoolean("IS_HEAD_POSITION_SET")) {
            headPosX = settings.getInt("HEAD_POS_X");
            headPosY = settings.getInt("HEAD_POS_Y");
            headOnLeft = settings.getBoolean("HEAD_IS_LEFT");

        } else {
            settings.putBoolean("IS_HEAD_POSITION_SET", true);
            settings.putInt("HEAD_POS_X", 0);
            settings.putInt("HEAD_POS_Y", 200);
            settings.putBoolean("HEAD_IS_LEFT", true);
        }

        listType = settings.getInt(NheadConstants.THEME_KEY);
        headStyle = settings.getInt(NheadConstants.HEAD_STYLE_KEY);
        applyTheme();
    }

    /**
     * Maps SKINS_KEY to a style: 1 dark, 2 blue, 3 orange, and 0 or any other value the default.
     * The theme is set on the service context, so it affects views inflated and attributes
     * resolved afterwards.
     */
    private void applyTheme() {
        themeIndex = settings.getInt(NheadConstants.SKINS_KEY);
        switch (themeIndex) {
            default:
                setTheme(R.style.DefaultTheme);
                break;
            case 0:
                setTheme(R.style.DefaultTheme);
                break;
            case 1:
                setTheme(R.style.DarkTheme);
                break;
            case 2:
                setTheme(R.style.BlueTheme);
                break;
            case 3:
                setTheme(R.style.OrangeTheme);
        }
    }

    /**
     * Marks the list closed, returns the head to the y saved in HEAD_POS_Y, restores its preferred
     * opacity, refreshes the badge and stores the count. With no unread items left, it may stop
     * the service through stopIfIdle. Callers hide the list view themselves.
     */
    public final void hideMessageList() {
        messagesListShown = false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
        params.y = settings.getInt("HEAD_POS_Y");

        windowManager.updateViewLayout(chatHeadView, params);
        if (chatHeadImage != null) {
            int opacityValue = (int) (AppUtils.getPreferredMode(settings) * (NheadConstants.ALPHA_FULL / 100.0));
            chatHeadImage.setImageAlpha(opacityValue);
        }

        database.getAllNotifications();
        if (notificationCount <= 0) {
            badgeCount.setVisibility(View.GONE);
            stopIfIdle();
        } else {
            badgeCount.setVisibility(View.VISIBLE);
            badgeCount.setText(notificationCount + "");
        }

        Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);

    }

    /**
     * Opens the item at position in notifications; type 0 comes from the RecyclerView list and 1
     * from the card stack. An unread item is first marked read in memory for every entry with its
     * key, then marked read or deleted in the database, and the badge and adapter are refreshed.
     * It then sends the item's content intent, else a cached intent for its key, else the
     * package's launch intent, closing an open list first. Any exception is logged and swallowed.
     */
    public final void onItemClick(int position, int type) {
        try {
            PendingIntent pIntent;

            NotificationHolders.NotificationItemHolder notificationItem = new NotificationHolders.NotificationItemHolder(notifications.get(position));
            EventBus.getDefault().post(notificationItem);

            if (notifications.get(position).readState == 1) {
                for (int x = 0; x < notifications.size(); x++) {
                    if (notifications.get(x).key.equals(notifications.get(position).key)) {
                        notifications.get(x).readState = 0;
                    }
                }

                if (!settings.getBoolean(NheadConstants.DELETE_AFTER_READ_KEY)) {
                    database.markRead(notifications.get(position));
                } else {
                    database.deleteNotification(notifications.get(position));
                }

                database.getAllNotifications();
                Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);

                if (notificationCount <= 0) {
                    badgeCount.setVisibility(View.GONE);
                } else {
                    badgeCount.setVisibility(View.VISIBLE);
                    badgeCount.setText(notificationCount + "");
                }
                if (type == 0) {
                    messageAdapter.notifyDataSetChanged();
                } else {
                    tinderAdapter.notifyDataSetChanged();
                }
            }

            if (notifications.get(position).contentIntent != null) {
                try {
                    if (messagesList != null && messagesListShown) {
                        messagesList.setVisibility(View.GONE);
                        hideMessageList();
                    }

                    pIntent = notifications.get(position).contentIntent;
                    pIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                // Falls back to the intent cached when the notification was posted, looked up by
                // key.
                if (notificationCache.containsKey(notifications.get(position).key)) {
                    NotificationItem value = ChatHeadService.notificationCache.get(notifications.get(position).key);
                    pIntent = value.contentIntent;
                    try {
                        if (chatHeadImage != null) {
                            final int prefOpacityMode = AppUtils.getPreferredMode(settings);
                            int opacityValue = (int) (NheadConstants.ALPHA_FULL / 100.0 * prefOpacityMode);
                            chatHeadImage.setImageAlpha(opacityValue);
                        }
                        if (messagesList != null && messagesListShown) {
                            messagesList.setVisibility(View.GONE);
                            hideMessageList();
                        }

                        pIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Last resort is the app's launch intent, started from the application context
                    // with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
                    // activity outside an activity context.
                    String pkgname = notifications.get(position).packageName;
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgname);

                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(launchIntent);

                    if (messagesList != null && messagesListShown) {
                        messagesList.setVisibility(View.GONE);
                        hideMessageList();
                    }
                }
            }
            // The card stack drops its top card after a click.
            if (type == 1) {
                notifications.remove(0);
            }
        } catch (Exception cee) {
            cee.printStackTrace();
            Log.e("On item click", cee.getMessage());
        }
    }

    @Override
    public void onAppStateChanged(String packageName, int state, boolean lollipopflag) {
        if (state == 1) {

            database.markPackageRead(packageName);
        } else if (state == 2) {
            database.deletePackage(packageName);
        }

    }

    /**
     * Stops the service only when AUTO_CLOSE_KEY is set; otherwise the head stays even with
     * nothing unread.
     */
    public final void stopIfIdle() {
        if (settings.getBoolean(NheadConstants.AUTO_CLOSE_KEY)) {
            try {
                snapEnabled = false;
                stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTag, "onBind");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            screenSize.set(width, height);
        }

        WindowManager.LayoutParams headParams = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(AppUtils.logPrefix, "ChatHeadService.onConfigurationChanged -> landscap");

            if (messagePopup != null)
                messagePopup.setVisibility(View.GONE);

            // Example: screen height 1080 and a 150 px head at y 950 with a 69 px offset passes
            // 1080, so y becomes 1080 - 219 = 861.
            if (headParams.y + (chatHeadView.getHeight()) + getStatusBarOffset() > screenSize.y) {
                headParams.y = screenSize.y - (chatHeadView.getHeight() + getStatusBarOffset());
                windowManager.updateViewLayout(chatHeadView, headParams);
            }

            if (headParams.x != 0 && headParams.x < screenSize.x) {
                // Passing screenSize.x makes snapToEdge choose the right edge.
                snapToEdge(screenSize.x);
            }
            messagesHeight = ((landscapeHeight * 70) / 100);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            Log.d(AppUtils.logPrefix, "ChatHeadService.onConfigurationChanged -> portrait");
            if (messagePopup != null)
                messagePopup.setVisibility(View.GONE);

            if (headParams.x > screenSize.x) {
                snapToEdge(screenSize.x);
            }

            messagesHeight = ((portraitHeight * 70) / 100);

        }

        final WindowManager.LayoutParams messagesListParams;
        if (!settings.getBoolean(AppUtils.keyShowOnLockScreen)) {
            messagesListParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    messagesHeight,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            messagesListParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    messagesHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        }
        messagesListParams.windowAnimations = android.R.style.Animation_Dialog;
        messagesListParams.gravity = Gravity.BOTTOM;

        // Re-adding applies the new height and the lock-screen window type.
        windowManager.removeView(messagesList);
        windowManager.addView(messagesList, messagesListParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(AppUtils.logPrefix, "ChatHeadService.onCreate()");
        EventBus.getDefault().register(this);

        loadPreferences();
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy");

        super.onDestroy();

        if (messagesList != null && messagesListShown) {
            messagesList.setVisibility(View.GONE);
            hideMessageList();
        }

        if (chatHeadView != null) {
            windowManager.removeView(chatHeadView);
        }
        if (messagePopup != null) {
            windowManager.removeView(messagePopup);
        }
        if (messagesList != null) {
            windowManager.removeView(messagesList);
        }

        if (removeTargetView != null) {
            windowManager.removeView(removeTargetView);
        }

        database.close();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Keep
    public void onMessage(NotificationHolders.NotificationHolder notificationHolder) {

        Log.i("key received from NLService", notificationHolder.notificationItem.toString());

        NotificationItem notificationItem = notificationHolder.notificationItem;

        if (!settings.getBoolean(NheadConstants.DELETE_AFTER_READ_KEY)) {
            database.markRead(notificationItem);
        } else {
            database.deleteNotification(notificationItem);
        }
        markAsRead(notificationItem);

        database.getAllNotifications();
        if (notificationCount <= 0) {
            badgeCount.setVisibility(View.GONE);
        } else {
            badgeCount.setVisibility(View.VISIBLE);
            badgeCount.setText(notificationCount + "");
        }

        for (Iterator<NotificationItem> iterator = notifications.iterator(); iterator.hasNext(); ) {
            NotificationItem value = iterator.next();
            if (AppUtils.isPreLollipop() && value.packageName.equals(notificationItem.packageName)
                    && TextUtils.equals(value.tag, notificationItem.tag) && value.id == notificationItem.id) {
                iterator.remove();
                continue;
            }
            if (value.key.equals(notificationItem.key)) {
                iterator.remove();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (!viewsCreated)
            createViews();

        Log.i(logTag, "onStartCommand");

        if (database == null) {
            loadPreferences();
        }

        // Entered only for a non-null intent whose extras have DONT_COUNT false. Starts without
        // extras carry no notification, and starts flagged DONT_COUNT skip counting, storing and
        // showing.
        if (intent != null && intent.getExtras() != null && !intent.getExtras().getBoolean("DONT_COUNT")) {
            final Bundle bundle = intent.getExtras();
            if (!bundle.getBoolean("DONT_COUNT")) {
                notificationCount = notificationCount + 1;
                database.getAllNotifications();
                Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);
            }

            // A test start, flagged with AppUtils.tagTest, yields an item whose only set field is
            // text.
            currentNotification = new NotificationItem();

            if (bundle != null && !bundle.getBoolean("DONT_COUNT")) {
                if (!bundle.getBoolean(AppUtils.tagTest)) {
                    String tag = bundle.getString("notification_tag");
                    String tickerText = bundle.getString("ticker_text");
                    String notificationTitle = bundle.getString("notification_title");
                    String notificationTitleBig = bundle.getString("notification_title_big");
                    String notificationText = bundle.getString("notification_text");
                    String subText = bundle.getString("notification_subText");
                    String infoText = bundle.getString("notification_infoText");
                    String summaryText = bundle.getString("notification_summaryText");
                    String bigText = bundle.getString("notification_bigText");
                    String packageName = bundle.getString("package_name");
                    String conversation = bundle.getString("POSTS_COLUMN_EXTRA_LINESsd");
                    int id = bundle.getInt("notification_id");
                    String notificationKey = bundle.getString("notification_key");
                    PendingIntent pending = (PendingIntent) bundle.get("content_intent");
                    long dateTime = bundle.getLong("post_time");
                    // Extras land one field over: ticker_text in title, notification_title in
                    // text, and so on. The insert below writes each field back to the column of
                    // the extra it came from, so every column holds the extra with the same name.
                    currentNotification.title = tickerText;
                    currentNotification.text = notificationTitle;
                    currentNotification.content = notificationTitleBig;
                    currentNotification.subText = notificationText;
                    currentNotification.infoText = subText;
                    currentNotification.extraText = infoText;
                    currentNotification.summaryText = summaryText;
                    currentNotification.ticker = bigText;
                    currentNotification.packageName = packageName;
                    currentNotification.postTime = dateTime;
                    currentNotification.contentIntent = pending;
                    currentNotification.tag = tag;
                    currentNotification.conversation = conversation;
                    currentNotification.id = id;
                    currentNotification.key = notificationKey;
                } else {
                    currentNotification.text = "Testing";
                }
            }
            final NotificationItem nItem = currentNotification;

            String title = null;

            if (bundle != null) {
                // tickerText is the field, not a local, so the last start's ticker stays in the
                // service.
                tickerText = bundle.getString("ticker_text");
                title = bundle.getString("notification_title");
            }

            // Starts with neither ticker nor title are counted, but not stored or shown.
            if ((tickerText != null && tickerText.length() > 0) || (title != null && title.length() > 0)) {

                List<NotificationItem> list = database.getAllNotifications();

                boolean unreadNotification = false;
                // Items posted by this app itself are never treated as duplicates.
                if (nItem.packageName != null && !nItem.packageName.equals(getApplicationContext().getPackageName())) {
                    for (Iterator<NotificationItem> iterator = list.iterator(); iterator.hasNext(); ) {
                        NotificationItem value = iterator.next();
                        if (value.readState == 1) {
                            if (value.equals(nItem)) {
                                unreadNotification = true;
                                break;
                            }
                        }
                    }
                }

                // Equal items already in memory are dropped, so showMessage, which adds the item
                // to the top of an open list, does not list it twice.
                for (Iterator<NotificationItem> iterator = notifications.iterator(); iterator.hasNext(); ) {
                    NotificationItem value = iterator.next();
                    if (AppUtils.isSameNotification(value, nItem)) {
                        iterator.remove();
                    }
                }

                // For a duplicate of an unread row, only the value in Prefs is lowered by one; for
                // example, a count of 5 is stored as 4.
                if (unreadNotification && notificationCount > 0) {
                    Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount - 1);
                }


                if (!unreadNotification) {


                    if (notificationCache == null) {
                        notificationCache = new HashMap<>();
                    }

                    if (cacheKeys == null) {
                        cacheKeys = new ArrayList<>();
                    }

                    // Eviction runs before insertion once the size exceeds 20: with 21 entries the
                    // oldest key goes and the new one is added, staying at 21. Only items with a
                    // content intent enter the cache.
                    if (notificationCache.size() > 20) {
                        notificationCache.remove(cacheKeys.get(0));
                        cacheKeys.remove(0);
                    }

                    if (currentNotification.contentIntent != null) {
                        notificationCache.put(currentNotification.key, currentNotification);
                        cacheKeys.add(currentNotification.key);
                    }

                    final SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
                    // Deleting first and then inserting keeps a single row for the notification
                    // even if it was stored before.
                    database.deleteNotification(currentNotification);
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("id", currentNotification.id);
                    contentValues.put("notification_key", currentNotification.key);
                    contentValues.put("notification_tag", currentNotification.tag);
                    contentValues.put("ticker_text", currentNotification.title);
                    contentValues.put("notification_title", currentNotification.text);
                    contentValues.put("notification_title_big", currentNotification.content);
                    contentValues.put("notification_text", currentNotification.subText);
                    contentValues.put("notification_subText", currentNotification.infoText);
                    contentValues.put("notification_infoText", currentNotification.extraText);
                    contentValues.put("notification_summaryText", currentNotification.summaryText);
                    contentValues.put("notification_bigText", currentNotification.ticker);
                    contentValues.put("package_name", currentNotification.packageName);
                    contentValues.put("post_time", currentNotification.postTime);
                    contentValues.put("POSTS_COLUMN_EXTRA_LINESsd", currentNotification.conversation);
                    contentValues.put("is_unread", 1);

                    sqLiteDatabase.insert("notifications", null, contentValues);

                    database.getAllNotifications();
                    // On the first start the badge and popup wait 300 ms; later starts update them
                    // at once. Both paths store the count first.
                    if (startId == 1) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);
                                if (notificationCount <= 0) {
                                    badgeCount.setVisibility(View.GONE);
                                } else {
                                    badgeCount.setVisibility(View.VISIBLE);
                                    badgeCount.setText(notificationCount + "");
                                }

                                showMessage(nItem);
                            }
                        }, 300);
                    } else {
                        Prefs.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", notificationCount);
                        if (notificationCount <= 0) {
                            badgeCount.setVisibility(View.GONE);
                        } else {
                            badgeCount.setVisibility(View.VISIBLE);
                            badgeCount.setText(notificationCount + "");
                        }
                        showMessage(nItem);
                    }
                }
            }
        }

        // Here createViews returns at once when the views already exist.
        if (startId == 1) {
            createViews();

            return super.onStartCommand(intent, flags, startId);
        } else
            return START_NOT_STICKY;
    }

    /**
     * Centres the remove target horizontally and places it near the bottom, keeping the status bar
     * estimate as a margin. Example on 1080 by 1920 with a 200 by 200 target and a 69 px offset:
     * it lands at x 440, y 1651.
     */
    private void chathead_longclick() {
        Log.d(AppUtils.logPrefix, "Into ChatHeadService.chathead_longclick() ");

        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeTargetView.getLayoutParams();

        final int x = (screenSize.x - removeTargetView.getWidth()) / 2;
        final int y = screenSize.y - (removeTargetView.getHeight() + (getStatusBarOffset()));

        params.x = x;
        params.y = y;

        windowManager.updateViewLayout(removeTargetView, params);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean allowRebind = super.onUnbind(intent);
        Log.i(logTag, "onUnbind");
        return allowRebind;
    }
}
