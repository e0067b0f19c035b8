/*
 * Keeps notification rows and per-app head states in one SQLite file through SQLiteOpenHelper.
 * getAllNotifications reads every row, newest first, and also refreshes ChatHeadService's unread
 * count as a side effect. Single rows are updated or deleted through where and whereArgs, which
 * choose between the notification key and the package-id-tag triple. Blocking or disabling an app
 * changes its stored rows and records the state in app_states, and getPackages reads those states
 * back.
 */
package com.gardatix.chocolate.nm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.NotificationItem;
import com.gardatix.chocolate.nm.services.ChatHeadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored notifications, and the apps whose head is blocked (state 1: their notifications are
 * cancelled with no head) or disabled (state 2: left alone).
 */
public class NotificationDatabase extends SQLiteOpenHelper {

    public NotificationDatabase(Context context) {
        // Version 1 is the only schema version given, and onUpgrade does nothing.
        super(context, "nhead.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notifications (id INTEGER, notification_key TEXT, notification_tag TEXT, "
                + "ticker_text TEXT, notification_title TEXT, notification_title_big TEXT, notification_text TEXT, "
                + "notification_subText TEXT, notification_infoText TEXT, notification_summaryText TEXT, "
                + "notification_bigText TEXT, package_name TEXT, post_time INTEGER, "
                + "POSTS_COLUMN_EXTRA_LINESsd TEXT, is_unread INTEGER)");
        // The primary key allows one state per package, so a later setAppState replaces an earlier
        // one.
        db.execSQL("CREATE TABLE app_states (package_name TEXT PRIMARY KEY, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Newest first, with the insert's pairing of columns and fields. Sets
     * ChatHeadService.notificationCount to the number of unread rows.
     */
    public ArrayList<NotificationItem> getAllNotifications() {
        ArrayList<NotificationItem> items = new ArrayList<>();
        int unread = 0;
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = getReadableDatabase().query("notifications", null, null, null, null, null, "post_time DESC")) {
            while (c.moveToNext()) {
                NotificationItem item = new NotificationItem();
                item.id = c.getInt(c.getColumnIndex("id"));
                item.key = c.getString(c.getColumnIndex("notification_key"));
                item.tag = c.getString(c.getColumnIndex("notification_tag"));
                item.title = c.getString(c.getColumnIndex("ticker_text"));
                item.text = c.getString(c.getColumnIndex("notification_title"));
                item.content = c.getString(c.getColumnIndex("notification_title_big"));
                item.subText = c.getString(c.getColumnIndex("notification_text"));
                item.infoText = c.getString(c.getColumnIndex("notification_subText"));
                item.extraText = c.getString(c.getColumnIndex("notification_infoText"));
                item.summaryText = c.getString(c.getColumnIndex("notification_summaryText"));
                item.ticker = c.getString(c.getColumnIndex("notification_bigText"));
                item.packageName = c.getString(c.getColumnIndex("package_name"));
                item.postTime = c.getLong(c.getColumnIndex("post_time"));
                item.conversation = c.getString(c.getColumnIndex("POSTS_COLUMN_EXTRA_LINESsd"));
                item.readState = c.getInt(c.getColumnIndex("is_unread"));
                // markRead writes 0 to is_unread, and the count adds each row's is_unread value as
                // stored.
                unread += item.readState;
                items.add(item);
            }
        }
        // Each call overwrites the shared static count, so it matches the rows just read.
        ChatHeadService.notificationCount = unread;
        return items;
    }

    public void markRead(NotificationItem item) {
        ContentValues values = new ContentValues();
        values.put("is_unread", 0);
        getWritableDatabase().update("notifications", values, where(item), whereArgs(item));
    }

    public void deleteNotification(NotificationItem item) {
        getWritableDatabase().delete("notifications", where(item), whereArgs(item));
    }

    /**
     * By key; before Lollipop, and for this app's own messages, which have none, by package, id
     * and tag.
     */
    private static String where(NotificationItem item) {
        // For the triple, a null tag is sent as "" and ifnull turns stored NULL tags into "". An
        // item with package p, id 5 and no tag therefore matches the row ("p", 5, NULL).
        return byKey(item) ? "notification_key = ?" : "package_name = ? AND id = ? AND ifnull(notification_tag, '') = ?";
    }

    private static String[] whereArgs(NotificationItem item) {
        return byKey(item) ? new String[]{item.key}
                : new String[]{item.packageName, String.valueOf(item.id), item.tag == null ? "" : item.tag};
    }

    private static boolean byKey(NotificationItem item) {
        // A key is used only from Lollipop on and only when the item has one; otherwise the triple
        // applies.
        return !AppUtils.isPreLollipop() && item.key != null;
    }

    /** Blocks the head for an app: its stored rows are marked read. */
    public void markPackageRead(String packageName) {
        ContentValues values = new ContentValues();
        values.put("is_unread", 0);
        getWritableDatabase().update("notifications", values, "package_name = ?", new String[]{packageName});
        // Rows are kept and only marked read, unlike deletePackage.
        setAppState(packageName, 1);
    }

    /** Disables the head for an app: its stored rows are deleted. */
    public void deletePackage(String packageName) {
        getWritableDatabase().delete("notifications", "package_name = ?", new String[]{packageName});
        setAppState(packageName, 2);
    }

    private void setAppState(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("state", state);
        // CONFLICT_REPLACE turns the insert into an upsert, so blocking then disabling leaves
        // state 2.
        getWritableDatabase().insertWithOnConflict("app_states", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The blocked apps. */
    public Map<String, Integer> getBlockedPackages() {
        return getPackages(1);
    }

    /** The disabled apps. */
    public Map<String, Integer> getMutedPackages() {
        return getPackages(2);
    }

    private Map<String, Integer> getPackages(int state) {
        Map<String, Integer> packages = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT package_name FROM app_states WHERE state = ?",
                new String[]{String.valueOf(state)})) {
            while (c.moveToNext()) {
                // Every value in the map is the requested state, so callers effectively use only
                // its keys.
                packages.put(c.getString(0), state);
            }
        }
        return packages;
    }
}
