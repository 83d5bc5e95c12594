/*
 * Content provider backing two SQLite tables, "abnormal" and "appupdate", which AbnormalManager
 * reaches through content URIs. Every query, insert, update and delete maps the URI to a table
 * through getTable, runs on the writable database from DatabaseHelper and, on success, notifies
 * observers of the URI. call routes "framework" events to AbnormalManager.updateMonitor and
 * "install" reports to insertMonitor.
 */
package com.coloros.abnormalmanager;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

public class AbnormalProvider extends ContentProvider {
    private Context mContext = null;
    private DatabaseHelper mDatabaseHelper;
    private ContentResolver mResolver;
    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The path codes registered here are the only ones getTable accepts; any other URI throws
        // IllegalArgumentException.
        sMatcher.addURI("com.coloros.oppoguardelf.abnormalmanager.provider", "abnormal", ConstUtil.CODE_ITEM);
        sMatcher.addURI("com.coloros.oppoguardelf.abnormalmanager.provider", "appupdate", ConstUtil.CODE_UPDATE);
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDatabaseHelper = new DatabaseHelper(mContext);
        mResolver = mContext.getContentResolver();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sql = mDatabaseHelper.getWritableDatabase();
        String table = getTable(uri);
        Cursor cursor = sql.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Attaches the URI so the cursor's observers are told when the notifyChange calls below
        // fire.
        cursor.setNotificationUri(mResolver, uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sql = mDatabaseHelper.getWritableDatabase();
        String tableName = getTable(uri);
        long rowId = sql.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and that value becomes an exception here
        // rather than a returned URI.
        if (rowId < 0) {
            throw new SQLiteException("Unable to insert " + values + " for " + uri);
        }
        // The returned and notified URI carries the new row id appended to the table URI.
        Uri ret = ContentUris.withAppendedId(uri, rowId);
        if (mResolver != null && ret != null){
            mResolver.notifyChange(ret, null);
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sql = mDatabaseHelper.getWritableDatabase();
        String tableName = getTable(uri);
        int count = 0;
        try {
            count = sql.delete(tableName, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so observers are notified only after a
            // successful delete.
            throw e;
        }
        if (mResolver != null) {
            mResolver.notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sql = mDatabaseHelper.getWritableDatabase();
        String tableName = getTable(uri);
        int ret = sql.update(tableName, values, selection, selectionArgs);
        // Observers are notified even when no row matched.
        mResolver.notifyChange(uri, null);
        return ret;
    }

    private String getTable(Uri uri) {
        switch (sMatcher.match(uri)) {
            case ConstUtil.CODE_ITEM:
                return "abnormal";
            case ConstUtil.CODE_UPDATE:
                return "appupdate";
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        if ("framework".equals(method)) {
            UtilsLog.d("CALL_FRAMEWORK, type=" + arg);
            // For "framework", arg carries the event type ("startup" or "crash") and extras the
            // payload; the result may be null.
            return AbnormalManager.getInstance().updateMonitor(arg, extras);
        } else if ("install".equals(method)) {
            // The method name is passed as the type, which insertMonitor only null-checks; the
            // result is always null.
            return AbnormalManager.getInstance().insertMonitor(method, extras);
        }
        // Any other method gets an empty bundle.
        return bundle;
    }
}
