/*
 * Logs debug, info and warning lines under one tag; the static isDebug switch silences every
 * caller at once, so tests restore it.
 */
package mine.tracking.core.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "TrackingCore";
    public static boolean isDebug = true;

    public static void d(String msg) {
        if (isDebug) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (isDebug) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (isDebug) Log.w(TAG, msg);
    }
}
