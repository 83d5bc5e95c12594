/*
 * Drives FrameCollectService under Robolectric by broadcasting app-error intents, then checks the
 * events recorded in NearMeStatistics.EVENTS, the quality-protect service start and the text of
 * the service's dump. Work queued on the service's own loopers runs only through idleAll, so every
 * broadcast step must call it before events are read. Config changes are written to the stored
 * config file and then delivered through configRewritten, because the observer does not fire on
 * its own here. setUp clears the event list and tearDown destroys the service and deletes the
 * stored config, so each test starts on the asset config with no events.
 */
package com.coloros.performance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.color.settings.ColorSettings;
import com.oppo.statistics.NearMeStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/** Crash and ANR collection through FrameCollectService, and the merge of repeats. */
@RunWith(RobolectricTestRunner.class)
public class FrameCollectServiceTest {
    /**
     * Path below /data/oppo/coloros/, the folder removeConfig deletes from; tests that write a
     * config through ColorSettings use this same relative path.
     */
    static final String CONFIG = "eap_moa/config/eap_config_list.xml";
    private Application mApp;
    private ServiceController<FrameCollectService> mController;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        // EVENTS is static, so without this the events of an earlier test would be counted by
        // events and single.
        NearMeStatistics.EVENTS.clear();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
        // Deleting the stored config lets the next service read the defaults again, such as the
        // crashMergeRepeatThreshold of 5 checked below.
        removeConfig();
    }

    @Test
    public void collectsCrashAndAnrWithReportFigures() {
        FrameCollectService service = startService();
        // The service schedules an alarm during start-up, before any broadcast arrives.
        assertNotNull("first active alarm", shadowOf(
                (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        mApp.sendBroadcast(crash("com.example.app", "boom"));
        idleAll();
        // The trailing space keeps performance_crash_merge events from matching.
        String crash = single("performance_crash ");
        assertTrue(crash, crash.contains("className=java.lang.NullPointerException"));
        // The expected stack trace begins at the frame line, not at the exception header that the
        // intent's stackTrace starts with.
        assertTrue(crash, crash.contains("stackTrace= at com.example.App.run(App.java:1)"));
        assertTrue(crash, crash.contains("sysInfoMemoryTotal=") && crash.contains("storage=")
                && crash.contains("root=false") && crash.contains("sysInfoCountry="));
        Intent quality = shadowOf(mApp).getNextStartedService();
        assertEquals("com.oppo.qualityprotect.QualityProtectService", quality.getAction());
        assertEquals("eap_log_crash", quality.getStringExtra("reason"));

        // anr() sets no className extra, so each class name comes from the message text alone; the
        // events keep broadcast order, so indexes 0 to 2 match these three messages.
        mApp.sendBroadcast(anr("Input dispatching timed out (Waiting to send key event)"));
        mApp.sendBroadcast(anr("executing service com.example.app/.Sync"));
        mApp.sendBroadcast(anr("Broadcast of Intent { act=x }"));
        idleAll();
        List<String> anrs = events("performance_anr ");
        assertEquals(3, anrs.size());
        assertTrue(anrs.get(0).contains("className=InputDispatching Timeout"));
        assertTrue(anrs.get(1).contains("className=Service Timeout"));
        assertTrue(anrs.get(2).contains("className=Broadcast Timeout"));
        assertEquals("eap_log_anr", shadowOf(mApp).getNextStartedService().getStringExtra("reason"));

        // With no stored config the dump shows the default threshold of 5; the merge test lowers
        // it to 2.
        assertTrue(dump(service, "-config").contains("crashMergeRepeatThreshold=5"));

        // Two broadcasts are sent, but single requires exactly one performance_active event, and
        // it must be tagged alarmReceiver.
        mApp.sendBroadcast(new Intent(FrameCollectService.ACTION_FRAME_ACTIVE_UPLOAD));
        mApp.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idleAll();
        assertTrue(single("performance_active ").contains("reason=alarmReceiver"));
    }

    @Test
    public void mergesRepeatsWithinPeriodUpToCacheSizeUnlessSwitchedOff() throws Exception {
        // Threshold 2 and a cache of one entry: the boom entry fills the cache, so a crash with
        // another message is reported on its own; the 60000 ms period is the time advanced below.
        ColorSettings.writeConfigString(mApp, CONFIG, 0, "<filter-conf><version>1</version>"
                + "<crashMergeReportedSwitch>true</crashMergeReportedSwitch>"
                + "<crashMergePeriod>60000</crashMergePeriod>"
                + "<crashMergeRepeatThreshold>2</crashMergeRepeatThreshold>"
                + "<crashMergeCacheMaxCount>1</crashMergeCacheMaxCount></filter-conf>");
        FrameCollectService service = startService();

        for (int i = 0; i < 3; i++) {
            mApp.sendBroadcast(crash("com.example.app", "boom"));
        }
        mApp.sendBroadcast(crash("com.example.app", "other"));   // cache full: not merged
        idleAll();
        // Four crashes give two crash events, one of them for "other", so the three boom crashes
        // yield one; the count map still counts all three, and the merge map holds boom.
        assertEquals(2, events("performance_crash ").size());
        assertTrue(dump(service, "-crashCountMap").contains("count=3"));
        assertTrue(dump(service, "-crashMergeMap").contains("message=boom"));
        assertTrue(events("performance_crash_merge").isEmpty());

        // Advancing the main looper by the 60000 ms merge period flushes the merge map into one
        // merge event that carries the count, and moves the entry to the reported list.
        ShadowLooper.idleMainLooper(60000, java.util.concurrent.TimeUnit.MILLISECONDS);
        idleAll();
        String merged = single("performance_crash_merge ");
        assertTrue(merged, merged.contains("count=3") && merged.contains("message=boom"));
        assertTrue(dump(service, "-reportedCrashMerge").contains("count=3"));
        assertFalse(dump(service, "-crashMergeMap").contains("boom"));

        // This config has no version element and only turns the switch off; it takes effect only
        // after configRewritten.
        ColorSettings.writeConfigString(mApp, CONFIG, 0,
                "<filter-conf><crashMergeReportedSwitch>false</crashMergeReportedSwitch></filter-conf>");
        configRewritten(service);
        for (int i = 0; i < 3; i++) {
            mApp.sendBroadcast(crash("com.example.app", "boom"));
        }
        idleAll();
        // The earlier two events plus one per crash: 2 + 3 = 5.
        assertEquals("switch off: no merging", 5, events("performance_crash ").size());
    }

    /**
     * The kernel reports a rewrite of the stored config to the service's FileObserver; Robolectric's
     * FileObserver cannot deliver CLOSE_WRITE, so the event is handed to the observer here.
     */
    public static void configRewritten(FrameCollectService service) throws Exception {
        // The field is private, so it is read by reflection; renaming it breaks this test and
        // EapConfigManagerTest.
        Field observer = FrameCollectService.class.getDeclaredField("mEapConfigObserver");
        observer.setAccessible(true);
        ((FileObserver) observer.get(service)).onEvent(FileObserver.CLOSE_WRITE, "eap_config_list.xml");
        // The observer's reread may run on a service looper, so loopers are idled before the
        // caller reads the new config.
        idleAll();
    }

    FrameCollectService startService() {
        // create runs onCreate and startCommand runs onStartCommand with flags 0 and startId 1.
        mController = Robolectric.buildService(FrameCollectService.class).create().startCommand(0, 1);
        // Start-up work posted to the service's threads, such as the first alarm, is done before
        // the service is returned.
        idleAll();
        return mController.get();
    }

    /**
     * A foreground Java crash for user 0 in which the package doubles as the process name; the
     * message appears both as the message extra and at the head of the stack trace.
     */
    static Intent crash(String pkg, String message) {
        return new Intent("oppo.intent.action.EAP_APP_ERROR")
                .putExtra("packageName", pkg).putExtra("processName", pkg)
                .putExtra("eventType", "crash").putExtra("subtype", "java_crash")
                .putExtra("className", "java.lang.NullPointerException").putExtra("message", message)
                .putExtra("stackTrace", "java.lang.NullPointerException: " + message
                        + "\n\tat com.example.App.run(App.java:1)\n")
                .putExtra("foreground", true).putExtra("userId", 0);
    }

    static Intent anr(String message) {
        return new Intent("oppo.intent.action.EAP_APP_ERROR")
                .putExtra("packageName", "com.example.app").putExtra("processName", "com.example.app")
                .putExtra("eventType", "anr").putExtra("message", message)
                .putExtra("activity", "com.example.app/.Main").putExtra("stackTrace", "main@" + message);
    }

    public static String dump(FrameCollectService service, String command) {
        StringWriter out = new StringWriter();
        // The first argument selects the eap section and the second its part, such as -config or
        // -crashMergeMap; no file descriptor is passed.
        service.dump(null, new PrintWriter(out), new String[] {"eap", command});
        return out.toString();
    }

    /** Runs every looper (main, then the service's threads) until all are idle. */
    public static void idleAll() {
        // Four rounds, so that work one looper posts to another, such as a service thread posting
        // back to main, also runs; a chain of more than four hops would stay pending.
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    static List<String> events(String eventId) {
        List<String> found = new ArrayList<>();
        // Service threads may add events while this loop runs, so the loop holds the list's lock.
        synchronized (NearMeStatistics.EVENTS) {
            for (String event : NearMeStatistics.EVENTS) {
                // Matches "/" plus the id anywhere in the event text, so an id with a trailing
                // space matches only that exact event id.
                if (event.contains("/" + eventId)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    static String single(String eventId) {
        List<String> found = events(eventId);
        // The failure message lists every recorded event.
        assertEquals(eventId + " in " + NearMeStatistics.EVENTS, 1, found.size());
        return found.get(0);
    }

    /** Removes the config this test stored, and the /data folders above it when they are empty. */
    public static void removeConfig() {
        File file = new File("/data/oppo/coloros/" + CONFIG);
        file.delete();
        // Walks up from the config's folder, deleting each folder, and stops at the first one that
        // cannot be deleted (for example one that is not empty) or at the root; for CONFIG this
        // tries config, eap_moa, coloros, oppo and data in turn.
        for (File dir = file.getParentFile(); dir != null && !dir.getPath().equals("/"); dir = dir.getParentFile()) {
            if (!dir.delete()) {
                break;
            }
        }
    }
}
