/*
 * Wraps the app_tracking SharedPreferences file in a process-wide object with typed getters and
 * setters. Writes use apply, so a value can be read back at once while the disk write happens in
 * the background. getInstance returns null until init has run, and increment needs init too.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences; init must run before getInstance.
 */
public class Prefs {

    /**
     * Replaced on every init call.
     */
    private static Prefs instance;
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences("app_tracking", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new Prefs(context);
    }

    public static Prefs getInstance() {
        return instance;
    }

    /**
     * Adds delta to the stored int and returns the new value.
     */
    public static synchronized int increment(String key, int delta) {
        // Synchronized on the class, so two increment calls never read the same old value: two
        // increments of 1 on a stored 4 give 5 and 6.
        int value = instance.getInt(key, 0) + delta;
        instance.putInt(key, value);
        return value;
    }

    public String getString(String key) {
        // Null when absent; TestDeviceStore treats that as missing and falls back to DbCache.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // False when the key is absent.
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
