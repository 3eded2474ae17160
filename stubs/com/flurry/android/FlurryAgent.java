/*
 * Stand-in for the Flurry Analytics SDK class com.flurry.android.FlurryAgent (the published SDK no
 * longer has this API and is only served as an AAR). It sends nothing: every method is a no-op,
 * with no network and no threads.
 */
package com.flurry.android;

import android.content.Context;

/**
 * No-op analytics agent. Session starts and ends need not be balanced.
 */
public final class FlurryAgent {

    private FlurryAgent() {}

    public static void onStartSession(Context context, String apiKey) {}

    public static void onEndSession(Context context) {}

    public static void onEvent(String eventId) {}
}
