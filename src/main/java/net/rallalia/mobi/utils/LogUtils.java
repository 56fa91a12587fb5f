/*
 * Each level wraps android.util.Log behind the Constants.IS_DEBUG check. The one-argument v and d
 * forward to their two-argument forms, so the check for those levels lives in one place.
 */
package net.rallalia.mobi.utils;

import android.util.Log;

/**
 * Logs only while Constants.IS_DEBUG is set. Calls without a tag use Constants.APPLICATION_TAG.
 * A null message is logged as "null".
 */
public class LogUtils {

    public static void v(String message) {
        v(Constants.APPLICATION_TAG, message);
    }

    public static void v(String tag, String message) {
        if (Constants.IS_DEBUG) {
            Log.v(tag, String.valueOf(message));
        }
    }

    public static void d(String message) {
        d(Constants.APPLICATION_TAG, message);
    }

    public static void d(String tag, String message) {
        if (Constants.IS_DEBUG) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        if (Constants.IS_DEBUG) {
            Log.i(tag, String.valueOf(message));
        }
    }

    /**
     * w has only a tagless form and i and e have only tagged forms, so each level offers just the
     * overloads shown here.
     */
    public static void w(String message) {
        if (Constants.IS_DEBUG) {
            Log.w(Constants.APPLICATION_TAG, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        if (Constants.IS_DEBUG) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
