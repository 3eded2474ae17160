/*
 * Exposes the autocomplete table through a content provider that ignores the request URI, so every
 * call acts on the same table with whatever selection the caller passes. The writable database is
 * opened once in onCreate and shared by all methods. Each write runs in its own transaction, which
 * commits only if the statement returns without throwing.
 */
package com.calviria.sociomall.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calviria.sociomall.data.DBHelper;

public class AutoCompleteProvider extends ContentProvider {

    private static final String CONTENT_URI_STRING = "content://com.calviria.sociomall.autocomplete/";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    /**
     * Columns every query returns in this order, whatever projection is requested; _id is the
     * column Android cursor adapters require.
     */
    public static final String[] RESULT_COLS = new String[] {BaseColumns._ID, "name"};

    private SQLiteDatabase database;

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int response = 0;
        // endTransaction in finally rolls back when delete throws, because
        // setTransactionSuccessful is then never reached.
        database.beginTransaction();
        try {
            response = database.delete("autocomplete", where, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return response;
    }

    @Override
    public String getType(Uri uri) {
        // The same item type is returned for every URI.
        return "vnd.android.cursor.item/vnd.com.calviria.sociomall.autocomplete";
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        database.beginTransaction();
        try {
            // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so the
            // transaction still commits and CONTENT_URI is returned either way.
            database.insert("autocomplete", null, cv);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return CONTENT_URI;
    }

    @Override
    public boolean onCreate() {
        database = new DBHelper(getContext()).getWritableDatabase();
        // Returns true unconditionally; an open failure surfaces as an exception from
        // getWritableDatabase.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only selection, arguments and sort order come from the caller.
        return database.query("autocomplete",
            // Columns to return
            RESULT_COLS,
            // The WHERE clause
            selection,
            // Values for the WHERE clause
            selectionArgs,
            // don't group the rows
            null,
            // don't filter by row groups
            null,
            // The sort order
            sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] whereArgs) {
        int count = 0;
        database.beginTransaction();
        try {
            count = database.update("autocomplete", cv, where, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }
}
