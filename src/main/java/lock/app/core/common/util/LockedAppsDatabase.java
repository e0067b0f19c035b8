/*
 * Keeps the locked package names in a one-table SQLite database with the package name as primary
 * key, so each package is stored at most once. lockApp inserts a row and ignores a duplicate,
 * unlockApp deletes a row by name, and getLockedApps reads every row into a map. Each call gets
 * the database from the helper when it runs.
 */
package lock.app.core.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The packages the user has locked, one row each.
 */
public class LockedAppsDatabase extends SQLiteOpenHelper {

    public LockedAppsDatabase(Context context) {
        super(context, "locked_apps.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locked_apps (package_name TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keyed by package name; each value is that row's id.
     */
    public Map<String, Integer> getLockedApps() {
        Map<String, Integer> lockedApps = new HashMap<>();
        // rowid is SQLite's implicit row id. Try-with-resources closes the cursor even if a read
        // throws.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT package_name, rowid FROM locked_apps", null)) {
            while (cursor.moveToNext()) {
                lockedApps.put(cursor.getString(0), cursor.getInt(1));
            }
        }
        return lockedApps;
    }

    public void lockApp(String packageName) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        // With CONFLICT_IGNORE, locking a package that is already locked does nothing instead of
        // failing on the primary key.
        getWritableDatabase().insertWithOnConflict("locked_apps", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void unlockApp(String packageName) {
        getWritableDatabase().delete("locked_apps", "package_name = ?", new String[]{packageName});
    }
}
