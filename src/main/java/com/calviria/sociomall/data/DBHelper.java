/*
 * Creates and upgrades the local SQLite database "SocioMall" through SQLiteOpenHelper.
 * SQLiteOpenHelper calls onCreate for a fresh database and onUpgrade when the stored version is
 * below SCHEMA_VERSION. onCreate builds nine tables from the CREATE strings and, when the
 * autocomplete table is empty, fills it line by line from a bundled text asset. onUpgrade drops
 * the tables named in TABLES and reruns onCreate, so tables outside that list keep their rows
 * across versions.
 */
package com.calviria.sociomall.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calviria.sociomall.utils.system.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper {
    public static final String APPS_TABLE = "applications";
    public static final String CARRIERS_TABLE = "carriers";
    public static final String CATS_TABLE = "categories";
    public static final String RATINGS_TABLE = "RATINGS";
    public static final String CHART_TABLE = "chart";
    public static final String DEVICES_TABLE = "devices";
    public static final String PUBS_TABLE = "publishers";
    public static final String FILTERED_APPS_TABLE = "filteredapps";
    public static final String UPDATES_TABLE = "feed_updates";
    public static final String AUTOCOMPLETE_TABLE = "autocomplete";
    public static final String CHECKINS_TABLE = "checkins";
    /**
     * Each CREATE statement uses IF NOT EXISTS, so onCreate can run again from onUpgrade over
     * tables that were not dropped, such as checkins and autocomplete.
     */
    private static final String CARRIERS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + CARRIERS_TABLE + "(_id INT(4) PRIMARY KEY, carrier TEXT);";
    private static final String CATS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + CATS_TABLE + "(_id INT(4) PRIMARY KEY, name TEXT);";
    private static final String UPDATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + UPDATES_TABLE
            + " (dbtable TEXT PRIMARY KEY, timestamp INT(8), url TEXT);";
    private static final String APPS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + APPS_TABLE
            + " (_id INT(8) PRIMARY KEY, package TEXT, rating DOUBLE, status INT);";
    private static final String AUTOCOMPLETE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + AUTOCOMPLETE_TABLE
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);";
    private static final String DEVICES_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + DEVICES_TABLE + "(_id INT(4) PRIMARY KEY, devices TEXT);";
    private static final String PUBS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + PUBS_TABLE + "(_id INT(4) PRIMARY KEY, name TEXT);";
    private static final String CHECKINS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + CHECKINS_TABLE
            + "(email TEXT PRIMARY KEY, lastcheckin INT(8), status INT, password BLOB);";
    private static final String FILTERED_APPS_SQL = "CREATE TABLE IF NOT EXISTS "
            + FILTERED_APPS_TABLE + "(_id INT(4) PRIMARY KEY);";
    private static final String CREATE_CLAUSE = "CREATE TABLE IF NOT EXISTS ";
    /**
     * Tables dropped on upgrade. DROP TABLE IF EXISTS accepts names with no matching table, such
     * as chart and downloaded, which onCreate does not create. Autocomplete and checkins are not
     * listed, so their rows outlive an upgrade.
     */
    private static final String[] TABLES = new String[] { "applications",
            "carriers", "categories", "chart", "devices", "filteredapps",
            "publishers", "feed_updates", "downloaded" };
    /**
     * Run after the tables in onCreate; with no entries the loop runs zero times.
     */
    private static final String[] INDEX_SQL = new String[] {};
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which then
     * rebuilds the listed tables.
     */
    private static final int SCHEMA_VERSION = 17;
    /**
     * Kept because insertAutocompleteData needs it to open the asset; the SQLiteDatabase passed to
     * onCreate carries no Context.
     */
    private Context context = null;

    /**
     * @param context
     */
    public DBHelper(final Context context) {
        super(context, "SocioMall", null, SCHEMA_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(APPS_TABLE_SQL);
        db.execSQL(CARRIERS_TABLE_SQL);
        db.execSQL(CATS_TABLE_SQL);
        db.execSQL(CHECKINS_TABLE_SQL);
        db.execSQL(AUTOCOMPLETE_TABLE_SQL);
        db.execSQL(DEVICES_TABLE_SQL);
        db.execSQL(FILTERED_APPS_SQL);
        db.execSQL(PUBS_TABLE_SQL);
        db.execSQL(UPDATE_TABLE_SQL);

        for (int i = 0; i < INDEX_SQL.length; i++) {
            db.execSQL(INDEX_SQL[i]);
        }

        // SQLiteOpenHelper runs onCreate inside a transaction, so these inserts are committed
        // together with the schema. An upgrade keeps the autocomplete rows, so they are only
        // inserted into an empty table.
        if (DatabaseUtils.queryNumEntries(db, AUTOCOMPLETE_TABLE) == 0) {
            insertAutocompleteData(db);
        }
    }

    /**
     * Fills the autocomplete table with the app names from the bundled asset file.
     *
     * @param db
     */
    private void insertAutocompleteData(final SQLiteDatabase db) {
        InputStreamReader is = null;
        // InsertHelper prepares one insert for the table and rebinds it for each row; namePos is
        // the index of the name column in that insert.
        final DatabaseUtils.InsertHelper iH = new DatabaseUtils.InsertHelper(db, DBHelper.AUTOCOMPLETE_TABLE);
        final int namePos = iH.getColumnIndex("name");
        try {
            // Locking is off only while this single-threaded bulk insert runs; the finally block
            // turns it back on even when reading fails.
            db.setLockingEnabled(false);

            String appName = new String();
            is = new InputStreamReader(context.getAssets().open("autocomplete_apps.txt"));
            final BufferedReader bufferReader = new BufferedReader(is);
            // Each asset line becomes one row with surrounding whitespace trimmed, so a 3-line
            // file yields 3 rows whose ids come from AUTOINCREMENT.
            while ((appName = bufferReader.readLine()) != null) {
                iH.prepareForInsert();
                iH.bind(namePos, appName.trim());
                iH.execute();
            }
        } catch (final IOException e) {
            // A read failure is logged and ends the filling; rows inserted before it stay, and
            // onCreate finishes normally.
            Log.e("SMP-AppStoreError", e.getMessage());
            return;
        } finally {
            db.setLockingEnabled(true);
            iH.close();
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // Closing only releases the asset; nothing is left to report.
                }
            }
        }
    }

    /**
     * 
     * (non-Javadoc).
     * 
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.
     * sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
            final int newVersion) {
        // Any version below 17 rebuilds the listed tables instead of migrating them step by step,
        // so their rows are discarded.
        if (oldVersion < SCHEMA_VERSION) {
            for (final String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            // Recreates the dropped tables; the emptiness check inside onCreate skips refilling
            // autocomplete because that table was kept.
            onCreate(db);
        }

    }

}
