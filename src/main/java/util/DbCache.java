/*
 * Stores string pairs in one SQLite table, cache, in app_tracking.db, with name as its primary
 * key. init must run first because get and put use the helper it builds. put overwrites any row
 * with the same name, so each name holds at most one value.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A small SQLite key/value table that mirrors some Prefs values.
 */
public class DbCache {

    /**
     * Set by init; a second init replaces it.
     */
    private static SQLiteOpenHelper helper;

    public static void init(Context context) {
        helper = new SQLiteOpenHelper(context, "app_tracking.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // SQLiteOpenHelper calls onCreate only when the database file is first created.
                db.execSQL("CREATE TABLE cache (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns null when the key is absent.
     */
    public static String get(String key) {
        // name is the primary key, so at most one row matches; try-with-resources closes the
        // cursor on every path.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT value FROM cache WHERE name = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        // CONFLICT_REPLACE turns a put on an existing name into an overwrite rather than a
        // constraint error.
        helper.getWritableDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
