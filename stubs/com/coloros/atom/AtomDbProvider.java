/*
 * Stand-in for another app's provider, authority com.coloros.atom.db_default: it records the
 * phone's events. Tables notification_AI_20120 (currentMs, reason = package, action = post or
 * click) and default_screen_event (date "yyyy-MM-dd HH:mm:ss", screen_on 1 or 0) in SQLite; the
 * table is the last segment of the path. Runs register it under its authority and insert the
 * events the phone would have recorded.
 */
package com.coloros.atom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AtomDbProvider extends ContentProvider {
    public static final String AUTHORITY = "com.coloros.atom.db_default";
    public static final Uri NOTIFICATION_URI = Uri.parse("content://" + AUTHORITY + "/notification_AI_20120");
    public static final Uri SCREEN_URI = Uri.parse("content://" + AUTHORITY + "/default_screen_event");
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "atom_db_default.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notification_AI_20120 (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " currentMs INTEGER, reason TEXT, action TEXT)");
                db.execSQL("CREATE TABLE default_screen_event (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date TEXT, screen_on INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
