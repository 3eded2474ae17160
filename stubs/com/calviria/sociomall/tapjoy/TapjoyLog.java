/*
 * Stand-in for the Tapjoy SDK logging switch (TapjoyLog) that the app kept in its own package.
 * It sends nothing and logs nothing.
 */
package com.calviria.sociomall.tapjoy;

/**
 * No-op Tapjoy logging switch.
 */
public final class TapjoyLog {

    private TapjoyLog() {}

    public static void enableLogging(boolean enable) {}
}
