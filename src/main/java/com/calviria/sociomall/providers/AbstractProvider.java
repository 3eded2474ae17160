/*
 * Gives one SQLite table a content-provider interface, with subclasses supplying the table name,
 * MIME types, base URI and a UriMatcher that maps each URI to URI_ALL_ROWS or URI_SINGLE_ROW.
 * Every request goes through that matcher. Query, update and delete turn a single-row URI into an
 * id filter through buildWhereClause, while insert reads the id itself. Each data method reopens
 * the shared writable database when it is null or closed. Inserts and updates notify the content
 * resolver so that observers refresh, and deletes send no notification.
 */
package com.calviria.sociomall.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calviria.sociomall.data.DBHelper;

/**
 * Base class for content providers.
 *
 */
public abstract class AbstractProvider extends ContentProvider {

    /**
     * Codes that subclasses must register in their UriMatcher; any other match result makes
     * getType, insert and buildWhereClause throw IllegalArgumentException.
     */
    protected static final int URI_ALL_ROWS = 1;
    protected static final int URI_SINGLE_ROW = 2;

    /**
     * Selection put in front of caller clauses; its single placeholder always takes the id from
     * the first path segment or from the failed insert.
     */
    private static final String SELECT_BY_ID_CLAUSE_PREFIX = BaseColumns._ID + " = ?";

    /**
     * Opened in onCreate and reopened by the data methods whenever it is null or closed, so the
     * handle may change between calls.
     */
    private SQLiteDatabase database;

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {

        initialiseDatabaseConnection();
        // Reports success only when a database handle was obtained.
        return database != null;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {

        String type;
        // The result depends entirely on the subclass matcher; a URI matched as neither code is
        // rejected instead of getting a default type.
        switch (getUriMatcher().match(uri)) {
            case URI_ALL_ROWS:
                type = getMultipleRowsType();
                break;
            case URI_SINGLE_ROW:
                type = getSingleRowType();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        // The clause is built before the connection check, so an unsupported URI throws without
        // opening the database.
        MyWhereClause myWhereClause = buildWhereClause(uri, whereClause, whereArgs);
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        return database.delete(getTable(), myWhereClause.clause, myWhereClause.args);
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // -1 means no id is known yet, which the catch block uses to choose between falling back
        // to an update and returning null.
        long rowId = -1;
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        try {
            switch (getUriMatcher().match(uri)) {
                case URI_ALL_ROWS:
                    // A caller-supplied _id takes precedence over the one SQLite would assign; for
                    // example, values with _id 5 give rowId 5 and a result URI ending in /5.
                    if (values.containsKey(BaseColumns._ID)) {
                        rowId = values.getAsInteger(BaseColumns._ID);
                        database.insertOrThrow(getTable(), null, values);
                    } else {
                        rowId = database.insertOrThrow(getTable(), null, values);
                    }
                    break;
                case URI_SINGLE_ROW:

                    // The # pattern guarantees one numeric segment, and writing it into values
                    // makes the stored row take that id.
                    rowId = Integer.valueOf(uri.getPathSegments().get(0));
                    values.put(BaseColumns._ID, rowId);
                    database.insertOrThrow(getTable(), null, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            // Reached only after a successful insert, so observers of the new row's URI are
            // notified.
            uri = ContentUris.withAppendedId(getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLException e) {
            // The row probably exists already: update it instead
            if (rowId != -1) {
                // The request URI is unchanged here, so update filters by _id = rowId, and for a
                // single-row URI buildWhereClause also prefixes the path id; that request URI is
                // returned, not one ending in the row id.
                String id = Long.toString(rowId);
                String[] whereArgs = {id};
                update(uri, values, SELECT_BY_ID_CLAUSE_PREFIX, whereArgs);
            } else {
                // Without an id there is no row to update: the insert failed
                uri = null;
            }
        }
        return uri;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause, String[] whereArgs, String sortOrder) {

        MyWhereClause myWhereClause = buildWhereClause(uri, whereClause, whereArgs);
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        // Grouping and having are always null, so callers can only filter, project and sort.
        return database.query(getTable(), projection, myWhereClause.clause, myWhereClause.args,
                null, null, sortOrder);
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {

        MyWhereClause myWhereClause = buildWhereClause(uri, whereClause, whereArgs);
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        int nbModifiedRows = database.update(getTable(), values, myWhereClause.clause, myWhereClause.args);
        // Sent on the request URI even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return nbModifiedRows;
    }

    protected abstract String getTable();

    protected abstract String getMultipleRowsType();

    protected abstract String getSingleRowType();

    protected abstract Uri getContentUri();

    /**
     * Consulted on every call, so it must register both URI_ALL_ROWS and URI_SINGLE_ROW.
     */
    protected abstract UriMatcher getUriMatcher();

    private void initialiseDatabaseConnection() {
        // Each reconnection creates a new DBHelper from the provider's context.
        database = new DBHelper(getContext()).getWritableDatabase();
    }

    private MyWhereClause buildWhereClause(Uri uri, String whereClause, String[] whereArgs) {
        MyWhereClause myWhereClause;
        switch (getUriMatcher().match(uri)) {
            case URI_ALL_ROWS:
                myWhereClause = new MyWhereClause(whereClause, whereArgs);
                break;
            case URI_SINGLE_ROW:

                // Restrict the selection to the row id given in the URI
                String updatedClause;
                if (whereClause == null) {
                    updatedClause = SELECT_BY_ID_CLAUSE_PREFIX;
                } else {
                    int prefixLength = SELECT_BY_ID_CLAUSE_PREFIX.length();
                    // The capacity is exact: the prefix has 7 characters and " AND (" plus ')'
                    // adds 7, so the clause "name = ?" gives 7 + 8 + 7 = 22 for "_id = ? AND (name
                    // = ?)".
                    int newStringLength = prefixLength + whereClause.length() + 7;
                    StringBuilder builder = new StringBuilder(newStringLength);
                    builder.append(SELECT_BY_ID_CLAUSE_PREFIX).append(" AND (").append(whereClause).append(')');
                    updatedClause = builder.toString();
                }

                String[] updatedArgs;
                if (whereArgs == null) {
                    // The path id always comes first to match the prefix placeholder; for example,
                    // /42 with args ["x"] becomes ["42", "x"].
                    updatedArgs = new String[]{uri.getPathSegments().get(0)};
                } else {
                    updatedArgs = new String[whereArgs.length + 1];
                    updatedArgs[0] = uri.getPathSegments().get(0);
                    for (int i = 0; i < whereArgs.length; ++i) {
                        updatedArgs[i + 1] = whereArgs[i];
                    }
                }
                myWhereClause = new MyWhereClause(updatedClause, updatedArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return myWhereClause;
    }

    /**
     * Selection and arguments passed straight to SQLiteDatabase; either field may be null for an
     * all-rows URI.
     */
    private static final class MyWhereClause {
        private final String clause;
        private final String[] args;

        private MyWhereClause(String clause, String[] args) {
            this.clause = clause;
            this.args = args;
        }
    }
}
