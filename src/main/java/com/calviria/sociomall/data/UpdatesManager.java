/*
 * Reads and writes, through the content resolver at UpdatesProvider.CONTENT_URI, one record per
 * table name holding that table's last update serial (timestamp column) and feed URL. The getters
 * query by the dbtable key and return the first match or a marker value. The setters update first
 * and insert only when no row matched, so together they act as an upsert.
 */
package com.calviria.sociomall.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calviria.sociomall.providers.UpdatesProvider;

public final class UpdatesManager {

    private static final String PRIMARY_KEY = "dbtable";
    private static final String PRIMARY_KEY_QUERY = PRIMARY_KEY + " = ?";
    private static final String[] UPDATE_COLUMNS = new String[] { "timestamp" };
    private static final String[] URL_COLUMNS = new String[] { "url" };
    private Context context;

    /**
     * 
     * @param context
     */
    public UpdatesManager(final Context context) {
        this.context = context;
    }

    /**
     * 
     * @param table
     * @return
     */
    public String getUpdateURLForTable(final String table) {
        final String[] args = new String[] { table };
        final Cursor c = context.getContentResolver().query(
                UpdatesProvider.CONTENT_URI, URL_COLUMNS, PRIMARY_KEY_QUERY,
                args, null);

        try {
            // A missing row yields null, so callers must handle a table that was never given a
            // URL.
            if (c.moveToNext() == true) {
                return c.getString(0);
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * 
     * @param table
     * @return
     */
    public long getLastUpdateSerialForTable(final String table) {
        final String[] args = new String[] { table };
        final Cursor c = context.getContentResolver().query(
                UpdatesProvider.CONTENT_URI, UPDATE_COLUMNS, PRIMARY_KEY_QUERY,
                args, null);

        try {
            if (c.moveToNext() == true) {
                return c.getLong(0);
            }
            // -1 marks a table with no recorded row, for example before the first
            // setLastUpdateSerialForTable call.
            return -1;
        } finally {
            c.close();
        }
    }

    /**
     * 
     * @param table
     * @param serial
     */
    public void setLastUpdateSerialForTable(final String table,
            final long serial) {
        final ContentValues values = new ContentValues();
        values.put("timestamp", serial);

        final String[] args = new String[] { table };
        final int count = context.getContentResolver().update(
                UpdatesProvider.CONTENT_URI, values, PRIMARY_KEY_QUERY, args);

        // No row matched, so the key column is added and a new row is inserted; url is not among
        // the values, so it is not set in that row.
        if (count == 0) {
            values.put(PRIMARY_KEY, table);
            context.getContentResolver().insert(UpdatesProvider.CONTENT_URI,
                    values);
        }
    }

    /**
     * 
     * @param table
     * @param url
     */
    public void setUpdateURLForTable(final String table, final String url) {
        final String[] args = new String[] { table };
        final ContentValues values = new ContentValues();
        values.put(URL_COLUMNS[0], url);

        final int count = context.getContentResolver().update(
                UpdatesProvider.CONTENT_URI, values, PRIMARY_KEY_QUERY, args);

        // Same upsert as the serial setter; a row created here holds only dbtable and url.
        if (count == 0) {
            values.put(PRIMARY_KEY, table);
            context.getContentResolver().insert(UpdatesProvider.CONTENT_URI,
                    values);
        }
    }
}
