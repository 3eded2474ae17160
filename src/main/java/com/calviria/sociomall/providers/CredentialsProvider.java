/*
 * Stores and reads email and password pairs in the checkins table through a content provider that
 * ignores the request URI. The writable database opened in onCreate is shared by every method.
 * Deletes, inserts and updates each run in a transaction that is committed only when the statement
 * completes without an exception. Queries always return the same two columns and apply no sort
 * order.
 */
package com.calviria.sociomall.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calviria.sociomall.data.DBHelper;

public class CredentialsProvider extends ContentProvider {

    private static final String CONTENT_URI_STRING = "content://com.calviria.sociomall.credentials/";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    /**
     * The order is fixed, with email as column 0 and password as column 1 in every cursor.
     */
    private static final String[] RESULT_COLS = new String[] {"email", "password"};

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = new DBHelper(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int response = 0;
        database.beginTransaction();
        try {
            // If delete throws, the finally block ends the transaction without marking it
            // successful, which rolls it back.
            response = database.delete("checkins", where, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return response;
    }

    @Override
    public String getType(Uri uri) {
        // The same item type is returned whatever the URI.
        return "vnd.android.cursor.item/vnd.paad.andappstoreuser";
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        long rowId;
        database.beginTransaction();
        try {
            // insert reports failure as -1 instead of throwing, and that value is checked only
            // after the transaction ends.
            rowId = database.insert("checkins", null, cv);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // null tells the caller the insert failed; on success the base URI is returned without a
        // row id.
        return rowId == -1 ? null : CONTENT_URI;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where,
                        String[] selectionArgs, String sortOrder) {

        // The caller's columns and sortOrder are ignored.
        return database.query("checkins",
            // Columns to return
            RESULT_COLS,
            // The WHERE clause
            where,
            // Values for the WHERE clause
            selectionArgs,
            // don't group the rows
            null,
            // don't filter by row groups
            null,
            // no sort order
            null);
    }

    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] whereArgs) {
        int count = 0;
        database.beginTransaction();
        try {
            // The count is returned only if the statement completes; an exception propagates after
            // the rollback in finally.
            count = database.update("checkins", cv, where, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }
}
