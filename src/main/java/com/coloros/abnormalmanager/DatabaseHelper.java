/*
 * Opens abnormal.db at version 2 with the two tables defined in ConstUtil. A fresh install creates
 * both tables, an upgrade adds the update table, and a downgrade rebuilds both.
 */
package com.coloros.abnormalmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "abnormal.db";
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ConstUtil.SQL_CREATE_TABLE_NAME);
        db.execSQL(ConstUtil.SQL_CREATE_UPDATE_TABLE_NAME);
    }

    /**
     * The create statement uses "if not exists", so running it on any upgrade leaves the abnormal
     * table and its rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // add the app update table
        db.execSQL(ConstUtil.SQL_CREATE_UPDATE_TABLE_NAME);
    }

    /**
     * Drops and recreates both tables, so a downgrade loses every stored row.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(ConstUtil.SQL_DROP_TABLE_NAME);
        db.execSQL(ConstUtil.SQL_CREATE_TABLE_NAME);
        db.execSQL(ConstUtil.SQL_DROP_UPDATE_TABLE_NAME);
        db.execSQL(ConstUtil.SQL_CREATE_UPDATE_TABLE_NAME);
    }
}
