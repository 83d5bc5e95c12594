/*
 * Opens a named SQLite file at schema version 1 without creating or changing any tables; onCreate
 * only logs, so the tables read through this helper must already exist in the file.
 */
package com.coloros.powermanager.smartdoze.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.coloros.util.OppoLog;

public class LocalTestDbHelper extends SQLiteOpenHelper {
    public static final String TAG = "SmartDoze:LocalTestDbHelper";

    private static final int DATABASE_VERSION = 1;

    public LocalTestDbHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        OppoLog.d(TAG, getDatabaseName() + " onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    /**
     * Left empty so that opening a file marked with a newer version does not throw.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
