package com.coloros.oppoguardelf;

import android.content.Context;
import android.content.SharedPreferences;

import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the named string lists that the guard-elf service hands to other apps. The lists live in
 * the app's own shared preferences file guard_elf_data, one entry per list name, its items joined
 * by commas (the way SmartModeSharepref keeps its lists). A name with no entry is an empty list.
 */
public class GuardElfDataManager {
    private static final String TAG = "GuardElfDataManager";
    private static final String PREF_NAME = "guard_elf_data";
    private static final String LIST_DIVIDER = ",";
    private static GuardElfDataManager sGuardElfDataManager = null;
    private final Context mContext;

    private GuardElfDataManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GuardElfDataManager getInstance(Context context) {
        if (sGuardElfDataManager == null) {
            sGuardElfDataManager = new GuardElfDataManager(context);
        }
        return sGuardElfDataManager;
    }

    public List<String> getList(String name) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = pref.getString(name, "");
        ArrayList<String> list = new ArrayList<String>();
        if (!value.isEmpty()) {
            list.addAll(Arrays.asList(value.split(LIST_DIVIDER)));
        }
        OppoLog.d(TAG, "getList " + name + " = " + list);
        return list;
    }
}
