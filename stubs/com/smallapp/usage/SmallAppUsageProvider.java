/*
 * Stand-in for the small-app (quick app) engine's usage provider, another app's provider behind
 * BatteryPowerHelper.SMALL_APP_URI (authority com.smallapp.usage.provider, path usage). It keeps
 * one row per small app run inside the engine's process: name, pkg, icon (blob) and duration
 * (ms of use). Tests and runs register it under its authority and insert the rows the engine
 * would keep.
 */
package com.smallapp.usage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SmallAppUsageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.smallapp.usage.provider";
    /** The engine whose process runs every small app; its battery use is theirs together. */
    public static final String ENGINE_PACKAGE = "com.smallapp.engine";
    private static final String TABLE = "usage";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "smallapp_usage.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pkg TEXT, icon BLOB,"
                        + " duration INTEGER)");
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
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
