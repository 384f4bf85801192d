/*
 * Writes SDK log lines to Android's log under one tag, with debug output switched by a
 * process-wide flag.
 */
package log;

import android.util.Log;

/**
 * Debug lines are written only while enabled; errors always.
 */
public class Logger {

    private static final String TAG = "app.tracking";
    /**
     * Volatile, so a setEnabled call on one thread takes effect for debug calls on other threads;
     * it is off until set.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        // valueOf turns a null message into the text null.
        Log.e(TAG, String.valueOf(message));
    }
}
