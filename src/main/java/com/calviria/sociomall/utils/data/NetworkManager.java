/*
 * Keeps a ConnectivityManager in a static field and reports whether any network is connected. init
 * must run before isInternetOn; it builds the shared instance only once. When no manager was set,
 * isInternetOn logs an error and returns false.
 */
package com.calviria.sociomall.utils.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calviria.sociomall.utils.system.Log;

public class NetworkManager {
    private static NetworkInfo wifi;
    private static NetworkInfo wimax;
    private static NetworkInfo mobile;
    private static ConnectivityManager connect;
    private static NetworkManager manager;

    public NetworkManager(final Context context) {
        // Every construction overwrites the static connect field that all callers share.
        connect = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isInternetOn() {

        if (connect != null) {
            final NetworkInfo[] netInfo = connect.getAllNetworkInfo();
            // Returns true as soon as any network reports that it is connected, whatever its type.
            for (NetworkInfo ni : netInfo) {
                if (ni.isConnected()) {
                    return true;
                }
            }
        } else {
            Log.e("SMP-AppStoreError",
                    "ConnectivityManager is null, please init this service!");
        }
        return false;
    }

    public static void init(final Context context) {
        if (manager == null) {
            manager = new NetworkManager(context);
        }
    }
}
