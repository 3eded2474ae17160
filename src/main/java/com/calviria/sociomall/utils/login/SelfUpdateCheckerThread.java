/*
 * Checks at most once a week whether the server offers a newer build of this app and, if it does,
 * posts a notification that opens the self-updater. run compares the last-check time that
 * UpdatesManager stores under "self_update" with now, saves the new time, reads the installed
 * versionCode and compares it with the number from getLatestVersionFromServer. Every exception is
 * caught and logged, so the runnable never ends with an error.
 */
package com.calviria.sociomall.utils.login;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.calviria.sociomall.R;
import com.calviria.sociomall.data.UpdatesManager;
import com.calviria.sociomall.utils.data.HttpClientFactory;
import com.calviria.sociomall.utils.system.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class SelfUpdateCheckerThread implements Runnable {
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long MIN_CHECK = 7 * 24 * 60 * 60 * 1000L;
    private static final String START_SELF_UPDATER_ACTION = "com.calviria.sociomall.client.ui.START_SELF_UPDATER";

    private final transient Activity activity;

    public SelfUpdateCheckerThread(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            UpdatesManager updatesManager = new UpdatesManager(activity);
            long now = System.currentTimeMillis();
            long lastupdate = updatesManager.getLastUpdateSerialForTable("self_update");
            if (lastupdate <= (now - MIN_CHECK)) {
                // The time is saved before the fetch, so a failed or unreachable server still
                // waits another week before the next try.
                updatesManager.setLastUpdateSerialForTable("self_update", now);
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

                int currentVersion = packageInfo.versionCode;
                int latestFromServer = getLatestVersionFromServer();
                // A -1 from the fetch never exceeds a versionCode of zero or more, so a failed
                // fetch posts nothing.
                if (currentVersion < latestFromServer) {
                    Notification notification =
                            new Notification(R.drawable.stat_app_update_available, activity.getText(R.string.selfupdate_update_available),
                                    System.currentTimeMillis());
                    Intent notificationIntent = new Intent(START_SELF_UPDATER_ACTION);
                    PendingIntent launchSelfIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);
                    notification.setLatestEventInfo(activity, "AndAppStore", activity.getText(R.string.selfupdate_update_message),
                            launchSelfIntent);
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed id means a repeat notification replaces the earlier one instead of
                    // adding another.
                    notificationManager.notify(1341, notification);
                }
            }
        }
        catch (Exception ex) {
            Log.e("SMP-AppStoreError", "Error during self update", ex);
        }
    }

    /**
     * Returns the integer on the first line of the response body, or -1 when the status is not
     * 200, there is no body, or the line is missing or not a number; at end of stream readLine
     * returns null, and parseInt then throws NumberFormatException, which also gives -1.
     */
    private int getLatestVersionFromServer() throws IOException {
        HttpClient httpClient = HttpClientFactory.getInstance().produceThreadSafeClient();

        StringBuilder url = new StringBuilder();
        url.append(activity.getString(R.string.socio_mall_base_description_url)).append(
                activity.getString( R.string.socio_mall_download_url_code));

        HttpGet get = new HttpGet(url.toString());
        HttpResponse response = httpClient.execute(get);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Draining the body before returning releases the connection back to the shared
            // client.
            EntityUtils.consume(response.getEntity());
            return -1;
        }
        if (response.getEntity() == null) {
            return -1;
        }
        BufferedReader bReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        int version;
        try {
            version = Integer.parseInt(bReader.readLine());
        }
        catch (NumberFormatException e) {
            version = -1;
        }
        finally {
            bReader.close();
        }
        response.getEntity().consumeContent();
        return version;
    }
}
