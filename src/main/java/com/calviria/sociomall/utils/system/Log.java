/*
 * Static wrappers forward to android.util.Log only when the matching SmpMarketSettings flag is on.
 * Error calls check DEBUG_ERROR_MODE and info calls check DEBUG_INFO_MODE. With a flag off, the
 * call does nothing, including for a throwable passed to e.
 */
package com.calviria.sociomall.utils.system;

/**
 * Logging front for android.util.Log, switched by the SmpMarketSettings debug flags. A null
 * message is logged as "null" instead of being rejected.
 */
public final class Log {

    private Log() {}

    public static void e(String tag, String msg) {
        if (SmpMarketSettings.DEBUG_ERROR_MODE) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (SmpMarketSettings.DEBUG_ERROR_MODE) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        if (SmpMarketSettings.DEBUG_INFO_MODE) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }
}
