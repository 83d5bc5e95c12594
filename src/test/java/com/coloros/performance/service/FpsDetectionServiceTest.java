/*
 * Runs FpsDetectionService under Robolectric against a SurfaceFlinger object, registered through
 * the ServiceManager shadow named in @Config, whose frame rate the tests set and whose query count
 * they read. The first test starts real host processes named after surfaceflinger and the game,
 * holds a steady rate, drops it to provoke a jank event, then checks the recorded event, the trace
 * property, the log states, pausing on screen off and skipping the special app. The second checks
 * that a later start for the same package measures once that package is in front, and that
 * destroying with the screen off ends the new Timer thread. Helpers poll in real time while idling
 * the main looper.
 */
package com.coloros.performance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;

import androidx.test.core.app.ApplicationProvider;

import com.android.surfaceflinger.ShadowServiceManagerWithAdded;
import com.android.surfaceflinger.SurfaceFlinger;
import com.coloros.performance.utils.FrameUtils;
import com.oppo.statistics.NearMeStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * FpsDetectionService measures the app it was started for from SurfaceFlinger's frame
 * counter and records a game jank. Two host processes named like the app and like surfaceflinger
 * give the CPU figures from /proc; the surfaceflinger one keeps a core busy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManagerWithAdded.class)
public class FpsDetectionServiceTest {
    private static final String GAME = "com.example.game";
    private final Application mApp = ApplicationProvider.getApplicationContext();
    /**
     * JUnit makes a new instance per test, so each test gets its own SurfaceFlinger and query
     * count.
     */
    private final SurfaceFlinger mFlinger = new SurfaceFlinger();

    @Test
    public void measuresStartedAppAndRecordsJankPausesWithScreenSkipsSpecialApp() throws Exception {
        // The surfaceflinger-named process runs a busy loop and the game-named one just sleeps;
        // both are destroyed in the finally block.
        Process surface = spawn("/system/bin/surfaceflinger", "bash -c 'while :; do :; done'");
        Process game = spawn(GAME, "sleep 60");
        // FrameUtils is a shared singleton; its game list is restored in finally so later tests do
        // not see the added package.
        FrameUtils frameUtils = FrameUtils.getInstance(mApp);
        try {
            mFlinger.setFrameRate(60);
            ServiceManager.addService("SurfaceFlinger", mFlinger);
            frameUtils.mGameAppList.add(GAME);
            frameUtils.mGameJudgeFrequency = 500;
            frameUtils.mGameLogLimitNum = 1;
            SystemProperties.set("debug.surface.package.name", GAME);
            // Clearing the shared event list leaves jankEvents with only this test's events.
            NearMeStatistics.EVENTS.clear();
            ServiceController<FpsDetectionService> controller = Robolectric.buildService(
                    FpsDetectionService.class, start(GAME)).create().startCommand(0, 1);

            awaitQueries(15);   // a full 10-sample window at a steady rate
            assertTrue(jankEvents().isEmpty());
            assertTrue(ShadowLog.getLogsForTag("FpsGameJunkLog").isEmpty());

            // Three queries at 20 fps against the 60 baseline, then back to 60.
            mFlinger.setFrameRate(20);
            awaitQueries(mFlinger.getQueries() + 3);
            mFlinger.setFrameRate(60);
            // Up to eight more queries until the service logs its return to the normal-log state;
            // the message text is matched exactly as logged.
            for (int i = 0; i < 8 && !gameLog().contains("handleMessaget: -----------STATE_NOMARL_LOG"); i++) {
                awaitQueries(mFlinger.getQueries() + 1);
            }
            // Throws IndexOutOfBoundsException when no jank event was recorded.
            String jank = jankEvents().get(0);
            assertTrue(jank, jank.contains("packageName=" + GAME) && jank.contains("jank_surface_2="));
            // Pulls the integer after jank_skip_2=; with no match replaceAll returns the whole
            // event and parseInt throws.
            int skipped = Integer.parseInt(jank.replaceAll(".*jank_skip_2=(-?\\d+).*", "$1"));
            assertTrue(jank, skipped > 30);   // baseline 60, second drop near 20
            assertEquals("15", SystemProperties.get("debug.atrace.tags.enableflags"));
            // Three minutes of main-looper time lets the capture and log-collection steps, which
            // run on delays, reach their messages.
            ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
            assertTrue(gameLog().toString(), gameLog().containsAll(List.of("handleMessaget: STATE_CAPTURE_BEGIN",
                    "handleMessaget: STATE_CAPTURE_END", "handleMessaget: COLLECT_LOG_WAIT")));

            mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // Each measuring call takes about 1.7 s of real time.
            assertTrue("paused", !measuring());
            mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            assertTrue("resumed", measuring());

            // The front package changes first, then the service is restarted for it with start id
            // 2.
            SystemProperties.set("debug.surface.package.name", "com.tencent.mm");
            controller.withIntent(start("com.tencent.mm")).startCommand(0, 2);
            assertTrue("special app not measured", !measuring());
        } finally {
            frameUtils.mGameAppList.remove(GAME);
            surface.destroy();
            game.destroy();
        }
    }

    @Test
    public void laterLaunchPollsAgainAndDestroyWithScreenOffStopsTimer() throws Exception {
        mFlinger.setFrameRate(60);
        ServiceManager.addService("SurfaceFlinger", mFlinger);
        FrameUtils.getInstance(mApp).mGameJudgeFrequency = 500;
        SystemProperties.set("debug.surface.package.name", "com.example.other");
        ServiceController<FpsDetectionService> controller = Robolectric.buildService(
                FpsDetectionService.class, start(GAME)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);   // four polls, then given up
        // Timer threads that exist before the second start, to be subtracted from the later list.
        List<Thread> timers = timers();
        controller.withIntent(start(GAME)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        SystemProperties.set("debug.surface.package.name", GAME);
        // The package comes to the front only after the second start, so measuring shows that the
        // new start polls again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("second launch measured", measuring());

        List<Thread> started = timers();
        started.removeAll(timers);
        // Exactly one Timer thread was added by the second start.
        assertEquals(1, started.size());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        for (Thread timer : started) {
            // Each new timer gets up to 2 s to end after destroy.
            timer.join(2000);
            assertTrue("timer stopped at destroy", !timer.isAlive());
        }
    }

    private static List<Thread> timers() {
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N by default, which is how the service's
            // timers are told apart from other threads.
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    private static Intent start(String packageName) {
        return new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
    }

    private static Process spawn(String name, String command) throws Exception {
        // exec -a replaces bash with the command and sets its argv[0] to name, so the process
        // appears under that name in /proc.
        return new ProcessBuilder("bash", "-c", "exec -a " + name + " " + command).start();
    }

    /** Runs the main looper until the frame counter has been asked count times. */
    private void awaitQueries(int count) throws InterruptedException {
        // The deadline is 20 s of real time; on timeout the method returns without failing and the
        // caller's assertions decide.
        long deadline = System.currentTimeMillis() + 20000;
        while (mFlinger.getQueries() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle handles whatever the final query posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the frame counter is still being sampled over two periods. */
    private boolean measuring() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // 600 ms lets any pending pause or resume take effect; then any query in the following
        // 1100 ms counts as still sampling.
        Thread.sleep(600);
        int before = mFlinger.getQueries();
        Thread.sleep(1100);
        return mFlinger.getQueries() > before;
    }

    private static List<String> jankEvents() {
        List<String> found = new ArrayList<>();
        synchronized (NearMeStatistics.EVENTS) {
            for (String event : NearMeStatistics.EVENTS) {
                // Only events whose text contains "/performance_surfaceview " count as jank
                // events.
                if (event.contains("/performance_surfaceview ")) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    private static List<String> gameLog() {
        List<String> messages = new ArrayList<>();
        // Collects just the message text logged under the FpsGameJunkLog tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FpsGameJunkLog")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
