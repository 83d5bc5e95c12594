/*
 * Shared fixture for the smart-doze tests. Construction clears cached singletons, registers the
 * update and atom providers, and posts a sticky 80% battery. The helpers then feed provider rows
 * and broadcasts and run the loopers. startService must be called before idle or send can reach
 * the service. tearDown destroys the service and removes the config file, plus any directories
 * that were absent when the fixture was built.
 */
package com.coloros.powermanager.smartdoze;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.coloros.atom.AtomDbProvider;
import com.coloros.oppoguardelf.OppoGuardElfConstants;
import com.coloros.oppoguardelf.UploadDataUtil;
import com.coloros.powermanager.powerusage.PowerUsageManager;
import com.coloros.powermanager.smartdoze.rus.RomUpdateHelper;
import com.nearme.romupdate.provider.RomUpdateProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Shared set-up of the smart-doze tests: fresh singletons (the sandbox keeps app statics between
 * tests), the providers, the battery, the service, and its handler thread's looper.
 */
class SmartDozeTestSupport {
    static final File CONFIG_DIR = new File(OppoGuardElfConstants.XMLPATH);
    static final File CONFIG_FILE = new File(SmartDozeConfig.CONFIG_FILE);
    static final long DAY = SmartDozeConfig.ONE_DAY;

    final Context context = ApplicationProvider.getApplicationContext();
    ServiceController<SmartDozeService> controller;
    /**
     * Outermost ancestor of the config directory that did not exist when this fixture was made, or
     * null if the directory was already there. tearDown deletes upward only as far as this one.
     */
    private final File mMadeDir = firstMissing(CONFIG_DIR);

    SmartDozeTestSupport() throws Exception {
        resetSingletons();
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        Robolectric.setupContentProvider(AtomDbProvider.class, AtomDbProvider.AUTHORITY);
        battery(80);
    }

    static void resetSingletons() throws Exception {
        // Each static field whose type is its own declaring class is set to null. This is the
        // field a getInstance call would cache, so the next call builds a fresh object. Static
        // fields of any other type are left alone.
        for (Class<?> type : new Class<?>[]{SmartDozeConfig.class, TrainController.class,
                RomUpdateHelper.class, PowerUsageManager.class, UploadDataUtil.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    void battery(int level) {
        // Sent sticky so that receivers registered later still get it. Scale 100 makes the level a
        // percentage.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    void rus(String filterName, String xml) {
        // Deleting the filter's old row first keeps at most one row per filter name, so a later
        // read sees only the latest XML.
        context.getContentResolver().delete(RomUpdateProvider.CONTENT_URI, "filtername=?", new String[]{filterName});
        ContentValues values = new ContentValues();
        values.put("filtername", filterName);
        values.put("xml", xml);
        context.getContentResolver().insert(RomUpdateProvider.CONTENT_URI, values);
    }

    void notification(String pkg, String action, long currentMs, int times) {
        // Inserts times rows at currentMs, currentMs+1, and so on, so no two rows share a time.
        for (int i = 0; i < times; i++) {
            ContentValues values = new ContentValues();
            values.put("currentMs", currentMs + i);
            values.put("reason", pkg);
            values.put("action", action);
            context.getContentResolver().insert(AtomDbProvider.NOTIFICATION_URI, values);
        }
    }

    SmartDozeService startService() {
        // startCommand(0, 1) passes flags 0 and start id 1. Idling for zero time then runs
        // whatever the start-up has already queued on the loopers.
        controller = Robolectric.buildService(SmartDozeService.class).create().startCommand(0, 1);
        idle(Duration.ZERO);
        return controller.get();
    }

    /** Runs the smart-doze thread (and the main thread) for the given time. */
    void idle(Duration duration) {
        // The main looper runs first, so broadcasts delivered there can post work to the
        // smart-doze thread. It runs again afterwards so anything posted back to the main thread
        // is handled before returning.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of finished threads are skipped. The name match picks out only the service's
            // handler thread.
            if (looper.getThread().isAlive()
                    && SmartDozeConfig.SMARTDOZE_THREAD_NAME.equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(duration);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(String action) {
        // Delivery is queued on the main looper, so idling it runs the receivers before send
        // returns. Work they post to the smart-doze thread waits for idle().
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        CONFIG_FILE.delete();
        // Walks up from the config directory, deleting each level and stopping after mMadeDir.
        // File.delete returns false for a non-empty directory, so a directory still holding other
        // files stays.
        for (File dir = CONFIG_DIR; mMadeDir != null && dir != null; dir = dir.getParentFile()) {
            dir.delete();
            if (dir.equals(mMadeDir)) {
                break;
            }
        }
    }

    private static File firstMissing(File dir) {
        File missing = null;
        // Finds the highest ancestor, the directory itself included, that does not exist. For
        // a/b/c where only a exists, this returns a/b; if the directory exists, it returns null.
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
            missing = f;
        }
        return missing;
    }
}
