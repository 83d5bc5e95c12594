/*
 * Stand-in for the security center's SafeProvider (authority com.color.provider.SafeProvider):
 * another app's provider, not part of this one. call("getAppFrozenWhiteList") with the extra
 * extra_type answers the list stored for that type under the method's name (empty when none).
 * Runs and tests store a list item by item with insert(values "type", "value"); tests register
 * it with Robolectric.setupContentProvider(SafeProvider.class, SafeProvider.AUTHORITY).
 */
package com.color.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class SafeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.color.provider.SafeProvider";
    private static final String METHOD_GET_WHITE_LIST_APP_FROZEN = "getAppFrozenWhiteList";
    private static final String EXTRA_WHITE_LIST_TYPE = "extra_type";
    private final HashMap<String, ArrayList<String>> mLists = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_GET_WHITE_LIST_APP_FROZEN.equals(method) || extras == null) {
            return null;
        }
        ArrayList<String> list = mLists.get(extras.getString(EXTRA_WHITE_LIST_TYPE));
        Bundle reply = new Bundle();
        reply.putStringArrayList(METHOD_GET_WHITE_LIST_APP_FROZEN,
                list != null ? new ArrayList<>(list) : new ArrayList<String>());
        return reply;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mLists.computeIfAbsent(values.getAsString("type"), type -> new ArrayList<>())
                .add(values.getAsString("value"));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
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
