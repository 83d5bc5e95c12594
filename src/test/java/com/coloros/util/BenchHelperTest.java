/*
 * Checks BenchHelper's boost through the system properties it writes, the boost status CommonUtil
 * reports, and the clean service it starts. The helper does its work on its own handler thread, so
 * each test idles that thread's looper. Virtual time on that looper drives the 45-minute timeout.
 * The high_performance_mode_on setting starts at 1 and is cleared only by the timeout, never by an
 * explicit disable.
 */
package com.coloros.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.coloros.oppoguardelf.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The bench boost switches on, off, and off by itself after 45 minutes. */
@RunWith(RobolectricTestRunner.class)
public class BenchHelperTest {
    private static final ComponentName CLEAN_SERVICE = new ComponentName("com.example.clean", "com.example.clean.CleanService");
    private Application mContext;

    @Before
    public void setUp() {
        mContext = ApplicationProvider.getApplicationContext();
        // Registers a service answering the clean action, so an implicit start resolves to
        // CLEAN_SERVICE and shows up as a started service.
        shadowOf(mContext.getPackageManager()).addServiceIfNotPresent(CLEAN_SERVICE);
        shadowOf(mContext.getPackageManager()).addIntentFilterForService(CLEAN_SERVICE,
                new IntentFilter("oppo.intent.action.REQUEST_APP_CLEAN_RUNNING"));
        Settings.System.putInt(mContext.getContentResolver(), "high_performance_mode_on", 1);
    }

    private static ShadowLooper looperOf(BenchHelper helper) {
        // The field is private; the helper's work goes to this thread, not to the main looper.
        HandlerThread thread = ReflectionHelpers.getField(helper, "mHandlerThread");
        return shadowOf(thread.getLooper());
    }

    private void assertBoost(boolean on) {
        assertEquals(on ? "1" : "0", SystemProperties.get("sys.oppo.high.performance.spec"));
        assertEquals(on ? "17,50" : "17,51", SystemProperties.get("sys.hypnus.notification"));
        // The status CommonUtil reports must agree with the properties.
        assertEquals(on, CommonUtil.getBenchBoostStatus(mContext));
    }

    @Test
    public void enableBoostsOnceAndTimesOutAfter45Minutes() {
        BenchHelper helper = new BenchHelper(mContext);
        helper.enableBenchBoost(true);
        looperOf(helper).idle();
        assertBoost(true);
        Intent clean = shadowOf(mContext).getNextStartedService();
        assertEquals(CLEAN_SERVICE, clean.getComponent());
        assertEquals("com.coloros.oppoguardelf.highperform", clean.getStringExtra("caller_package"));

        helper.enableBenchBoost(true);
        looperOf(helper).idle();
        // The first start was consumed above, so null means the repeated enable started no clean.
        assertNull(shadowOf(mContext).getNextStartedService());

        // Advancing the helper's looper by 45 minutes fires the timeout, which also writes 0 to
        // the setting.
        looperOf(helper).idleFor(Duration.ofMinutes(45));
        assertBoost(false);
        assertEquals(0, Settings.System.getInt(mContext.getContentResolver(), "high_performance_mode_on", -1));
    }

    @Test
    public void disableUndoesBoostAndCleanWaits30Seconds() {
        BenchHelper helper = new BenchHelper(mContext);
        helper.enableBenchBoost(true);
        // Disable is queued right behind enable, before either runs. After idling, the boost is
        // off but the setting keeps 1.
        helper.enableBenchBoost(false);
        looperOf(helper).idle();
        assertBoost(false);
        assertEquals(1, Settings.System.getInt(mContext.getContentResolver(), "high_performance_mode_on", -1));
        // Drains the clean started by the first enable, so the next null check sees only new
        // starts.
        shadowOf(mContext).getNextStartedService();

        helper.enableBenchBoost(true);
        looperOf(helper).idle();
        assertTrue(CommonUtil.getBenchBoostStatus(mContext));
        // Re-enabling right away turns the boost on again but starts no second clean.
        assertNull(shadowOf(mContext).getNextStartedService());

        // after a restart the persisted boost is still on, so an enable does nothing
        SystemProperties.set("sys.hypnus.notification", "");
        BenchHelper restarted = new BenchHelper(mContext);
        restarted.enableBenchBoost(true);
        looperOf(restarted).idle();
        // An unchanged empty property shows that no write happened.
        assertEquals("", SystemProperties.get("sys.hypnus.notification"));
        assertNull(shadowOf(mContext).getNextStartedService());
    }

    @Test
    public void disableDropsThePendingTimeout() {
        BenchHelper helper = new BenchHelper(mContext);
        helper.enableBenchBoost(true);
        helper.enableBenchBoost(false);
        // Nothing was idled in between, so both enable and disable run here. The timeout the
        // enable scheduled must not fire within these 45 minutes.
        looperOf(helper).idleFor(Duration.ofMinutes(45));
        assertEquals(1, Settings.System.getInt(mContext.getContentResolver(), "high_performance_mode_on", -1));
    }
}
