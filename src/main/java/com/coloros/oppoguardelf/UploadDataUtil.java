/*
 * Keeps one instance and turns the power-save enter and exit events into string maps that both go
 * through realUploadOnCommon. That method logs the event and hands it to NearMeStatistics.onCommon
 * under the fixed app code. The two power-save events ask for no immediate upload. FrameUtils also
 * calls realUploadOnCommon directly for its own events.
 */
package com.coloros.oppoguardelf;

import android.content.Context;

import com.coloros.util.OppoLog;
import com.oppo.statistics.NearMeStatistics;

import java.util.HashMap;

/**
 * Uploads the guard-elf statistics events through NearMeStatistics, under the app's code.
 */
public class UploadDataUtil {
    private static final String TAG = "UploadDataUtil";
    private static final String APP_CODE = "20089";
    private static final String EVENT_ENTER_POWER_SAVE = "power_save_enter";
    private static final String EVENT_EXIT_POWER_SAVE = "power_save_exit";
    private static UploadDataUtil sInstance;
    private final Context mContext;

    private UploadDataUtil(Context context) {
        // Holds the application context where there is one, since the single instance outlives any
        // caller; otherwise the given context itself is kept.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static synchronized UploadDataUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UploadDataUtil(context);
        }
        return sInstance;
    }

    public void doUploadEnterPowerSave(String reason) {
        HashMap<String, String> data = new HashMap<>();
        data.put("reason", reason);
        realUploadOnCommon(EVENT_ENTER_POWER_SAVE, data, false);
    }

    public void doUploadExitPowerSave(String reason, int level) {
        HashMap<String, String> data = new HashMap<>();
        data.put("reason", reason);
        // Every value in the map is a string, so the int goes in as its decimal text, e.g. 15
        // becomes "15".
        data.put("level", String.valueOf(level));
        realUploadOnCommon(EVENT_EXIT_POWER_SAVE, data, false);
    }

    public void realUploadOnCommon(String eventId, HashMap<String, String> data, boolean uploadNow) {
        OppoLog.d(TAG, "upload " + eventId + " " + data);
        NearMeStatistics.onCommon(mContext, APP_CODE, eventId, data, uploadNow);
    }
}
