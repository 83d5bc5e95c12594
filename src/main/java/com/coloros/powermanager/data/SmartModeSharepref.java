/*
 * Static helpers wrap one private preferences file. The insertXML overloads write a value under a
 * key with commit, and the getters read it back, returning the caller's default when the key is
 * absent. getGoogleRestrictList splits the string stored under its fixed key back into a list.
 */
package com.coloros.powermanager.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's persistent key/value store, one shared preferences file. A list is kept as one string
 * joined by commas.
 */
public class SmartModeSharepref {
    private static final String PREF_NAME = "smart_mode_sharepref";
    private static final String KEY_GOOGLE_RESTRICT_LIST = "google_app_restrictlist";
    private static final String LIST_DIVIDER = ",";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void insertXML(Context context, String key, boolean value) {
        // commit writes to disk before returning; its success result is ignored, here and in the
        // other overloads.
        getPref(context).edit().putBoolean(key, value).commit();
    }

    public static void insertXML(Context context, String key, int value) {
        getPref(context).edit().putInt(key, value).commit();
    }

    public static void insertXML(Context context, String key, long value) {
        getPref(context).edit().putLong(key, value).commit();
    }

    public static void insertXML(Context context, String key, ArrayList<String> list) {
        // An item holding a comma cannot round-trip: ["a", "b,c"] is stored as a,b,c and read back
        // as three items. An empty list is stored as an empty string, which reads back as an empty
        // list.
        getPref(context).edit().putString(key, String.join(LIST_DIVIDER, list)).commit();
    }

    public static boolean getBooleanValue(Context context, String key, boolean defValue) {
        return getPref(context).getBoolean(key, defValue);
    }

    public static int getIntValue(Context context, String key, int defValue) {
        return getPref(context).getInt(key, defValue);
    }

    public static long getLongValue(Context context, String key, long defValue) {
        return getPref(context).getLong(key, defValue);
    }

    /**
     * Never null: an empty list when nothing was saved.
     */
    public static ArrayList<String> getGoogleRestrictList(Context context) {
        String value = getPref(context).getString(KEY_GOOGLE_RESTRICT_LIST, "");
        ArrayList<String> list = new ArrayList<>();
        if (!value.isEmpty()) {
            // split drops trailing empty strings, so "a,b," reads as [a, b], while "a,,b" keeps an
            // empty item in the middle.
            list.addAll(Arrays.asList(value.split(LIST_DIVIDER)));
        }
        return list;
    }
}
