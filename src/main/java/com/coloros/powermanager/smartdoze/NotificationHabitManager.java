/*
 * Wraps a NotificationJob built from the white-list manager's context and passes white-list
 * updates through to that manager. startTrain runs the job once and records in mState whether the
 * job started, finished or threw. Debug mode is read from the same white-list manager.
 */
package com.coloros.powermanager.smartdoze;

import com.coloros.powermanager.smartdoze.notification.NotificationJob;
import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.Set;

public class NotificationHabitManager {
    public static final String TAG = SmartDozeConfig.PRE_TAG+"NotificationHabitManager";
    private WhiteListManager mWhiteListManager;
    private NotificationJob mNotificationJob;
    private boolean mDataEnough;

    /**
     * Goes from unknown to start on each startTrain call, then to finish or error depending on
     * whether startJob returned or threw.
     */
    private int mState = STATE_UNKOWN;
    public static final int STATE_UNKOWN = 0;
    public static final int STATE_START_JOB = 1;
    public static final int STATE_FINISH_JOB = 2;
    public static final int STATE_ERROR_JOB = 3;

    public static final int MAX_DAY_OF_DATA = 60;
    public static final int THRESHOLD_NOTIFICATION_NUM = 5000;

    public static final int DEBUG_MIN_DAY_OF_DATA = 1;
    public static final int DEBUG_MIN_NOTIFICATION_NUM = 5;

    public NotificationHabitManager(WhiteListManager whiteListManager){
        mWhiteListManager = whiteListManager;
        mNotificationJob = new NotificationJob(mWhiteListManager.getContext(),this);
    }

    public void setDatatEnough(boolean dataEnough){mDataEnough = dataEnough;}

    public void setNotificationWhiteList(Set<String> whiteList){mWhiteListManager.setImportantWhiteList(whiteList);}

    public void setStudyWhiteList(ArrayList studyList){mWhiteListManager.setStudyWhiteList(studyList);}

    /**
     * Returns what startJob returned, or false if it threw; the exception is logged rather than
     * propagated, and the finally block logs a second line only in the error state.
     */
    boolean startTrain(){
        boolean startResult = false;
        try {
            mState = STATE_START_JOB;
            startResult = mNotificationJob.startJob();
            mState = STATE_FINISH_JOB;
        }catch (Exception e){
            OppoLog.d(TAG,"error="+e);
            mState = STATE_ERROR_JOB;
        }finally {
            if(mState == STATE_ERROR_JOB){
                OppoLog.d(TAG,"notification job train error");
            }
        }

        return startResult;
    }

    public static final int RECENT_DAY = 3;
    public static final int DEBUG_RECENT_DAY = 1;
    public static final float DEBUG_THRESHOLD_NOTIFICATION_CLICK_RATIO = 0.05f;

    public boolean isDebugMode(){
        return mWhiteListManager.isDebugMode();
    }
}
