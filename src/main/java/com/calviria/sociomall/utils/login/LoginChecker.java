/*
 * Checks the stored login against the server on a background thread and reports a status code to
 * an OnLoginCheckListener. onPreExecute and onPostExecute run on the UI thread and call
 * startingCheckin and reportResult. doInBackground first confirms a connected network, then clears
 * the status column of every application row, loads credentials through AuthenticationController
 * and passes them to checkWithServer. checkWithServer marks the credentials UNCHECKED, sends them
 * through DataFetcher, and records OK or BAD in CredentialsProvider according to the HTTP status.
 */
package com.calviria.sociomall.utils.login;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.utils.parsers.DataFetcher;
import com.calviria.sociomall.utils.system.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class LoginChecker extends AsyncTask<Void, Void, Integer> {

    private static final String EMPTY_STRING = "";

    private final Context context;
    /**
     * May be null, in which case both callbacks are skipped; setOnLoginCheckListener can replace
     * it before the task runs.
     */
    private OnLoginCheckListener listener;

    public LoginChecker(Context context, OnLoginCheckListener checklistener) {
        this.context = context;
        listener = checklistener;
    }

    protected void setOnLoginCheckListener(OnLoginCheckListener loginCheckListener) {
        listener = loginCheckListener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.startingCheckin();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.reportResult(result);
        }
    }

    @Override
    public Integer doInBackground(Void... params) {
        ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
        Integer login;
        // When there is no active, available and connected network, STATUS_NO_NETWORK is returned
        // without touching any stored status.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            try {
                ContentValues values = new ContentValues();
                values.putNull("status");
                // Sets status to null on every applications row, so SetButtonTextUtil treats every
                // paid app as not purchased until status is written again.
                context.getContentResolver().update(ApplicationsProvider.CONTENT_URI, values, null, null);
                AuthenticationController.UserCredentials creds = AuthenticationController.getUserCredentials(context);
                login = checkWithServer(creds.username, creds.password);
            }
            catch (Exception ex) {
                Log.e("SMP-AppStoreError", "Error during checking", ex);
                Log.e("SMP-AppStoreError", ex.getMessage());
                login = OnLoginCheckListener.STATUS_UNCHECKED;
            }
            return login;

        }
        else {
            Log.e("SMP-AppStoreError", "Aborting Check-in, Network unavailable");
            return OnLoginCheckListener.STATUS_NO_NETWORK;
        }
    }

    /**
     * @param username username
     * @param password password
     * @throws IOException              exception
     * @throws URISyntaxException       exception
     * @throws GeneralSecurityException exception
     */
    private Integer checkWithServer(String username, String password) throws IOException, URISyntaxException, GeneralSecurityException {
        Integer status;
        ContentValues values = new ContentValues();
        // Written before the request, so a failure during authentication leaves the credentials
        // row marked unchecked instead of holding the previous result.
        values.put("status", OnLoginCheckListener.STATUS_UNCHECKED);
        context.getContentResolver().update(CredentialsProvider.CONTENT_URI, values, null, null);

        DataFetcher fetcher = DataFetcher.getInstance();
        HttpResponse response = fetcher.authenticateUser(context, username, password);
        // Only the status counts; consuming the body hands the shared connection back to the pool.
        EntityUtils.consume(response.getEntity());
        // Only 200 counts as a good login; any other code, such as 401 or 500, stores and returns
        // STATUS_BAD.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            status = OnLoginCheckListener.STATUS_BAD;
            values.put("status", status);
            context.getContentResolver().update(CredentialsProvider.CONTENT_URI, values, null, null);
        }
        else {
            status = OnLoginCheckListener.STATUS_OK;
            values.put("status", status);
            context.getContentResolver().update(CredentialsProvider.CONTENT_URI, values, null, null);
        }
        return status;

    }

    /**
     * Called before and after the process.
     */
    public static interface OnLoginCheckListener {
        /**
         * OK, BAD and UNCHECKED are also written to the credentials status column, while
         * NO_NETWORK only reaches the listener.
         */
        public static final int STATUS_OK = 0;
        public static final int STATUS_BAD = -1;
        public static final int STATUS_UNCHECKED = 1;
        public static final int STATUS_NO_NETWORK = -2;

        void startingCheckin();

        void reportResult(int result);
    }
}
