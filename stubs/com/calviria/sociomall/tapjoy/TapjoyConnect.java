/*
 * Stand-in for the Tapjoy SDK connect class (TapjoyConnect) that the app kept in its own package.
 * It sends nothing: no connect request, no network, no threads.
 */
package com.calviria.sociomall.tapjoy;

import android.content.Context;

/**
 * No-op Tapjoy connection; the instance is a singleton and never null.
 */
public final class TapjoyConnect {

    private static final TapjoyConnect INSTANCE = new TapjoyConnect();

    private TapjoyConnect() {}

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {}

    public static TapjoyConnect getTapjoyConnectInstance() {
        return INSTANCE;
    }
}
