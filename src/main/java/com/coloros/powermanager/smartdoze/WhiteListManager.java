package com.coloros.powermanager.smartdoze;

import android.content.Context;
import android.os.SystemProperties;

import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the smart-doze white lists: the apps whose notifications matter, as training found them,
 * and the study list.
 */
public class WhiteListManager {
    public static final String TAG = SmartDozeConfig.PRE_TAG + "WhiteListManager";
    /**
     * Debug switch: training reads the local test provider and uses the debug thresholds.
     */
    public static final String PROP_DEBUG_MODE = "persist.sys.smartdoze.debug";

    private Context mContext;
    private Set<String> mImportantWhiteList = new HashSet<String>();
    private ArrayList mStudyWhiteList = new ArrayList();

    public WhiteListManager(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public synchronized void setImportantWhiteList(Set<String> whiteList) {
        mImportantWhiteList = new HashSet<String>(whiteList);
        OppoLog.d(TAG, "important white list = " + mImportantWhiteList);
    }

    public synchronized Set<String> getImportantWhiteList() {
        return new HashSet<String>(mImportantWhiteList);
    }

    public synchronized void setStudyWhiteList(ArrayList studyList) {
        mStudyWhiteList = studyList;
        OppoLog.d(TAG, "study white list = " + mStudyWhiteList);
    }

    public boolean isDebugMode() {
        return SystemProperties.getBoolean(PROP_DEBUG_MODE, false);
    }
}
