package com.calviria.sociomall.utils.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calviria.sociomall.R;

/**
 * Util class to set up download preferences.
 * Uses SharedPreferences to determine which application to be downloading.
 * <example>
 * <pre>
 * {@code
 * DownloadPrefUtil prefUtil = new DownloadPrefUtil(context);
 * prefUtil.getDownloadingApp(appId);//with default value 0
 *
 * prefUtil.setDownloadingApp(appId, 1);//with value 1
 *
 * prefUtil.deleteDownloadingApp(appId);
 *
 * }
 * </pre>
 * </example>
 */
public class DownloadPrefUtil {

    private final transient SharedPreferences prefs;

    public DownloadPrefUtil(Context context) {
        // All instances with the same resource name share one preference file, private to this
        // app.
        this.prefs = context.getSharedPreferences(context.getString(R.string.downloading_preference), Context.MODE_PRIVATE);
    }

    /**
     * Download status of application. If the storage doesn't contain the key
     * the return value is <tt>0</tt>.
     *
     * @param appId id of the application
     * @return the stored status of the application, otherwise <tt>0</tt>
     */
    public int getDownloadingApp(final String appId) {
        // A stored status of 0 cannot be told apart from a missing key.
        return this.prefs.getInt(appId, 0);
    }

    /**
     * Sets the download status of the application.
     *
     * @param appId id of the application
     * @param status status of the application
     */
    public void setDownloadingApp(final String appId, int status) {
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(appId, status);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Removes the status of the downloading applicaiton.
     *
     * @param appId id of the application
     */
    public void deleteDownloadingApp(final String appId) {
        final SharedPreferences.Editor prefsEditor = this.prefs.edit();
        // After removal, getDownloadingApp reports 0 for this id.
        prefsEditor.remove(appId);
        prefsEditor.commit();
    }
}
