/*
 * Lazily creates one shared instance over a private SharedPreferences file, and stores or reads a
 * home component as a package and class pair under two keys. A save writes both keys in one edit
 * with a synchronous commit. A read falls back, key by key, to the package and class of
 * LauncherUtils.UNIHOME_COMPONENT when nothing is stored.
 */
package com.coloros.powermanager.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.coloros.util.OppoLog;

/**
 * Keeps the backup of the default home that the power-save home replaces, in the app's shared
 * preferences, so that it survives a restart.
 */
public class SuperPowersaveUtils {
    private static final String TAG = "SuperPowersaveUtils";
    private static final String PREF_NAME = "super_powersave";
    private static final String KEY_BACKUP_HOME_PACKAGE = "backup_home_package";
    private static final String KEY_BACKUP_HOME_CLASS = "backup_home_class";
    /**
     * Created on the first getInstance call and kept for the process; the first caller's Context
     * opens the preferences.
     */
    private static SuperPowersaveUtils sSuperPowersaveUtils = null;
    private final SharedPreferences mPref;

    private SuperPowersaveUtils(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot each build an instance; once one exists, later
     * contexts are ignored.
     */
    public static synchronized SuperPowersaveUtils getInstance(Context context) {
        if (sSuperPowersaveUtils == null) {
            sSuperPowersaveUtils = new SuperPowersaveUtils(context);
        }
        return sSuperPowersaveUtils;
    }

    public void saveBackupCurrentHomeComponentInfo(String packageName, String className) {
        OppoLog.d(TAG, "saveBackupCurrentHomeComponentInfo " + packageName + "/" + className);
        // commit writes to disk before returning, so a read right after sees both values.
        mPref.edit().putString(KEY_BACKUP_HOME_PACKAGE, packageName)
                .putString(KEY_BACKUP_HOME_CLASS, className).commit();
    }

    /**
     * The saved home; the normal launcher when none was saved.
     */
    public ComponentName getBackupHomeComponentInfo() {
        // Each key falls back on its own, so a stored package without a stored class would pair
        // with the default class.
        return new ComponentName(
                mPref.getString(KEY_BACKUP_HOME_PACKAGE, LauncherUtils.UNIHOME_COMPONENT.getPackageName()),
                mPref.getString(KEY_BACKUP_HOME_CLASS, LauncherUtils.UNIHOME_COMPONENT.getClassName()));
    }
}
