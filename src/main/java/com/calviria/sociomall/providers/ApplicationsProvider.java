/*
 * Connects the shared SQLite provider logic in AbstractProvider to the applications table under
 * the com.calviria.sociomall.applications authority. The matcher, MIME types and content URI are
 * fixed when the class loads and are returned by the overrides, which the base class consults on
 * every request.
 */
package com.calviria.sociomall.providers;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Provider for applications.
 *
 */
public class ApplicationsProvider extends AbstractProvider {

    private static final String CONTENT_URI_STRING = "content://com.calviria.sociomall.applications/";
    /**
     * Base for insert results: a successful insert appends the new row id to it.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    private static final UriMatcher URI_MATCHER;
    private static final String MULTIPLE_ROWS_TYPE = "vnd.android.cursor.dir/vnd.com.calviria.sociomall.application";
    private static final String SINGLE_ROW_TYPE = "vnd.android.cursor.item/vnd.com.calviria.sociomall.application";

    static {
        // With NO_MATCH as the default, unregistered URIs end in the base class's
        // IllegalArgumentException.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.calviria.sociomall.applications", null, URI_ALL_ROWS);
        // # accepts exactly one segment of digits, which the base class reads with
        // Integer.valueOf.
        URI_MATCHER.addURI("com.calviria.sociomall.applications", "#", URI_SINGLE_ROW);
    }

    /* (non-Javadoc)
    * @see com.calviria.sociomall.providers.AbstractProvider#getTable()
    */
    @Override
    protected String getTable() {
        // Every query, insert, update and delete from the base class acts on this table.
        return "applications";
    }

    /* (non-Javadoc)
         * @see com.calviria.sociomall.providers.AbstractProvider#getMultipleRowsType()
         */
    @Override
    protected String getMultipleRowsType() {
        return MULTIPLE_ROWS_TYPE;
    }

    /* (non-Javadoc)
         * @see com.calviria.sociomall.providers.AbstractProvider#getSingleRowType()
         */
    @Override
    protected String getSingleRowType() {
        return SINGLE_ROW_TYPE;
    }

    /* (non-Javadoc)
         * @see com.calviria.sociomall.providers.AbstractProvider#getContentUri()
         */
    @Override
    protected Uri getContentUri() {
        return CONTENT_URI;
    }

    /* (non-Javadoc)
         * @see com.calviria.sociomall.providers.AbstractProvider#getUriMatcher()
         */
    @Override
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }
}
