package com.coloros.powermanager.fuelgaue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.coloros.powermanager.util.BatteryPowerHelper;
import com.coloros.util.OppoLog;

import java.util.Calendar;

/**
 * Saves the battery usage snapshot at 18:00 and at 24:00 each day, the history the usage screens
 * read; the boot start sets the first alarm and each alarm sets the next.
 */
public class PowerSnapshotReceiver extends BroadcastReceiver {
    private static final String TAG = "PowerSnapshotReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        OppoLog.d(TAG, "onReceive: save snapshot");
        BatteryPowerHelper.saveSnapshot(context);
        schedule(context);
    }

    /**
     * Sets the alarm for the next 18:00 or 24:00.
     */
    public static void schedule(Context context) {
        Calendar calendar = Calendar.getInstance();
        boolean before18 = calendar.get(Calendar.HOUR_OF_DAY) < 18;
        calendar.set(Calendar.HOUR_OF_DAY, before18 ? 18 : 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!before18) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PowerSnapshotReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        OppoLog.d(TAG, "schedule: next snapshot at " + calendar.getTime());
    }
}
