/*
 * Stand-in for the permission app's provider, authority com.coloros.provider.PermissionProvider:
 * another app's provider, not part of this one. It answers the call methods the abnormal-app
 * monitor uses (checkProtectedState, setProtectedState, setOppoPermission) from the states set
 * through it. Runs register it under its authority.
 */
package com.coloros.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PermissionProvider extends ContentProvider {
    public static final String AUTHORITY = "com.coloros.provider.PermissionProvider";
    private final Map<String, Boolean> mProtectedStates = new HashMap<>();
    private final Map<String, Integer> mPermissionStates = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        String pkg = extras == null ? null : extras.getString("packageName");
        Bundle result = new Bundle();
        if ("checkProtectedState".equals(method)) {
            Boolean state = mProtectedStates.get(pkg + "/" + arg);
            result.putBoolean("result", state != null && state);
        } else if ("setProtectedState".equals(method)) {
            mProtectedStates.put(pkg + "/" + arg, extras.getBoolean("state"));
            result.putBoolean("result", true);
        } else if ("setOppoPermission".equals(method)) {
            mPermissionStates.put(pkg + "/" + extras.getString("permission"), extras.getInt("state"));
            result.putBoolean("result", true);
        } else {
            return null;
        }
        return result;
    }

    /** The state set for a package's permission through setOppoPermission, or null. */
    public synchronized Integer getPermissionState(String pkg, String permission) {
        return mPermissionStates.get(pkg + "/" + permission);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
