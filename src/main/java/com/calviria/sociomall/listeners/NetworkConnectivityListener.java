/*
 * Bridges the system connectivity broadcast to Handler messages. startListening registers the
 * receiver once on the given Context, and the receiver decides whether connectivity is gone. If it
 * is, the receiver posts to every handler added with registerHandler the what code stored for it.
 * No message can arrive before startListening, and stopListening unregisters from the Context that
 * was saved then.
 */
package com.calviria.sociomall.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches connectivity broadcasts and, when connectivity is lost, sends each registered handler
 * its message. Nothing is sent on connect or for the initial sticky broadcast. Stopping and
 * unregistering are safe to repeat.
 */
public class NetworkConnectivityListener {

    /**
     * Holds one what code per handler; registering the same handler again replaces its code. The
     * receiver iterates this map on the main thread, where registerReceiver without a Handler
     * delivers broadcasts.
     */
    private final Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Skips the sticky intent replayed at registration, which reports the existing state
            // rather than a change.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // When the extra does not say connectivity is gone, the active network is checked too.
            // A broadcast that arrives while no network is connected still counts as lost.
            if (!noConnectivity) {
                ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
                noConnectivity = active == null || !active.isConnected();
            }
            if (noConnectivity) {
                for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
                    // Message.obtain takes a pooled message with the target and what already set,
                    // and sendToTarget queues it on that handler's looper.
                    Message.obtain(entry.getKey(), entry.getValue()).sendToTarget();
                }
            }
        }
    };

    public NetworkConnectivityListener() {}

    public void startListening(Context context) {
        // A non-null context marks the receiver as registered, so a second call does nothing and
        // the receiver is never registered twice.
        if (this.context == null) {
            this.context = context;
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stopListening() {
        // Clearing context lets a later startListening register again.
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }

    public void registerHandler(Handler target, int what) {
        handlers.put(target, what);
    }

    public void unregisterHandler(Handler target) {
        handlers.remove(target);
    }
}
