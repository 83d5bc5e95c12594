/*
 * Serves read-only queries over two local SQLite databases. The last part of a URI's path picks a
 * table name, the table name picks a cached helper for the database file holding it, and query
 * runs against that table. onCreate must run before any query, since it builds the helper cache.
 * Insert, delete, update and getType change nothing and return null or 0.
 */
package com.coloros.powermanager.smartdoze.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.coloros.util.OppoLog;

import java.util.HashMap;

public class LocalTestDBProvider extends ContentProvider {
    private static final String TAG = "SmartDoze:LocalTestDBProvider";
    /**
     * One helper per table name, created on first use by getDbOpenHelper, so repeated queries on a
     * table reuse the same helper.
     */
    private HashMap<String, LocalTestDbHelper> mDbOpenHelperMap;

    @Override
    public boolean onCreate() {
        OppoLog.d(TAG, "onCreate");
        mDbOpenHelperMap = new HashMap<>();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTableNamebyUri(uri);
        if (table == null) {
            return null;
        }
        LocalTestDbHelper dbHelper = getDbOpenHelper(table);
        if (dbHelper == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        // A plain select with the caller's projection, filter and order and no grouping; the
        // notification URI makes the cursor observe changes reported on this URI.
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private LocalTestDbHelper getDbOpenHelper(String table) {
        if (table == null) {
            return null;
        }
        LocalTestDbHelper dbHelper = mDbOpenHelperMap.get(table);
        if (dbHelper != null) {
            return dbHelper;
        }
        // screen_event lives in megabyte.db and notification_AI_20120 in db_default.db; the chosen
        // helper is stored under the table name for later calls.
        if (table.endsWith("screen_event")) {
            dbHelper = new LocalTestDbHelper(getContext(), "megabyte.db");
        } else if (table.equals("notification_AI_20120")) {
            dbHelper = new LocalTestDbHelper(getContext(), "db_default.db");
        }
        mDbOpenHelperMap.put(table, dbHelper);
        return dbHelper;
    }

    private String getTableNamebyUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        // Only the path suffix is checked, so a path such as /any/prefix/screen_event resolves to
        // screen_event; other paths give null, and query then returns null.
        if (path.endsWith("screen_event")) {
            return "screen_event";
        } else if (path.endsWith("notification_AI_20120")) {
            return "notification_AI_20120";
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
