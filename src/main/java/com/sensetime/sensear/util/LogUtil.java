/*
 * Wraps android.util.Log behind one static switch that starts false and is never changed within
 * the class. While it is false, every call returns 0 without formatting, and isLoggable ignores
 * both tag and level.
 */
package com.sensetime.sensear.util;

import android.util.Log;

public class LogUtil {
    private static boolean enabled = false;

    public static boolean isLoggable(String tag, int level) {
        return enabled;
    }

    public static int debug(String tag, String fmt, Object ... args) {
        if (isLoggable(tag, Log.DEBUG)) {
            // String.format applies the args to fmt only once logging is enabled, and the caller
            // gets Log's return value.
            return Log.d(tag, String.format(fmt, args));
        }

        return 0;
    }

    public static int info(String tag, String fmt, Object ... args) {
        if (isLoggable(tag, Log.INFO)) {
            return Log.i(tag, String.format(fmt, args));
        }

        return 0;
    }

    public static int error(String tag, String fmt, Object ... args) {
        if (isLoggable(tag, Log.ERROR)) {
            return Log.e(tag, String.format(fmt, args));
        }

        return 0;
    }

}
