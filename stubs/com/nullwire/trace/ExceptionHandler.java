/*
 * Stand-in for the remote stack-trace reporter com.nullwire.trace.ExceptionHandler. It sends
 * nothing: no handler is installed, no trace is stored or uploaded, no threads are started.
 */
package com.nullwire.trace;

import android.content.Context;

/**
 * No-op crash reporter registration.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {}

    /**
     * Does nothing and returns true; safe to call any number of times.
     */
    public static boolean register(Context context, String url) {
        return true;
    }
}
