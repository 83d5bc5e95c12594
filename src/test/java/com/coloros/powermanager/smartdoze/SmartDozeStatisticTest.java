/*
 * Drives SmartDozeService through screen, device-idle, battery and plug broadcasts, then checks
 * the statistics event uploaded when a screen-off window closes. Screen-on history seeded into the
 * atom provider steers the sleep prediction. idle() advances the smart-doze handler thread, and
 * lastUpload parses the recorded event string into a key/value map. setUp clears the recorded
 * events and turns the smart-doze switch on before any service starts, so every test begins with
 * the feature enabled and no uploads.
 */
package com.coloros.powermanager.smartdoze;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.coloros.atom.AtomDbProvider;
import com.coloros.powermanager.poweralert.PowerCapacityHelper;
import com.oppo.statistics.NearMeStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The service feeds the statistic one window from screen off to screen on or plug-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartDozeStatisticTest {
    private SmartDozeTestSupport mSupport;
    private PowerManager mPowerManager;

    @Before
    public void setUp() throws Exception {
        mSupport = new SmartDozeTestSupport();
        mPowerManager = (PowerManager) mSupport.context.getSystemService(Context.POWER_SERVICE);
        // The recorded events live in a static list, so they would carry over between tests
        // without this.
        NearMeStatistics.EVENTS.clear();
        mSupport.rus(SmartDozeConfig.SMART_DOZE_SWITCH,
                "<filter-conf><guardelf_smart_doze_support>true</guardelf_smart_doze_support></filter-conf>");
    }

    @After
    public void tearDown() {
        mSupport.tearDown();
    }

    /** A screen-on on each of the last three days, the given minutes after this time of day. */
    private void screenHistory(int minutesAfterNow) {
        // Rows are written as local wall-clock strings. With minutesAfterNow 60, each row is a
        // screen-on one hour after the current time of day, on each of the days 1, 2 and 3 back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        for (int day = 1; day <= 3; day++) {
            ContentValues values = new ContentValues();
            values.put("date", format.format(System.currentTimeMillis()
                    - day * SmartDozeTestSupport.DAY + minutesAfterNow * 60000L));
            values.put("screen_on", 1);
            mSupport.context.getContentResolver().insert(AtomDbProvider.SCREEN_URI, values);
        }
    }

    private void deviceIdle(boolean idle) {
        // The shadow's idle flag is set before the broadcast, so a receiver that queries
        // PowerManager while handling it sees the new mode.
        shadowOf(mPowerManager).setIsDeviceIdleMode(idle);
        mSupport.send(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
    }

    private static Map<String, String> lastUpload(int expectedUploads) {
        // Asserts the exact number of uploads, then parses the last one. The event is expected as
        // "<id> {k=v, k=v}". The text after " {" up to the final character is split on ", " only
        // where a lowercase key and "=" follow. A value that itself contains ", ", such as the
        // nested forbidden_reason map, therefore stays whole.
        assertEquals(NearMeStatistics.EVENTS.toString(), expectedUploads, NearMeStatistics.EVENTS.size());
        String event = NearMeStatistics.EVENTS.get(expectedUploads - 1);
        Map<String, String> data = new HashMap<>();
        for (String pair : event.substring(event.indexOf(" {") + 2, event.length() - 1).split(", (?=[a-z_]+=)")) {
            data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // The text before the first space must name the smart-doze statistic event.
        assertEquals("20089/smart_doze_statistic", event.substring(0, event.indexOf(' ')));
        return data;
    }

    @Test
    public void sleepWindowIsCountedAndUploadedAtScreenOn() {
        screenHistory(60);
        mSupport.startService();
        mSupport.send(Intent.ACTION_SCREEN_OFF);
        // Five minutes screen-off before device idle, then thirty minutes idle. So screen_off_time
        // is expected as 35 minutes and doze_time as 30, both in milliseconds.
        mSupport.idle(Duration.ofMinutes(5));
        deviceIdle(true);
        mSupport.idle(Duration.ofMinutes(30));
        // The support constructor set the sticky battery level to 80. Lowering it to 70 makes
        // power_usage the difference of the two converted capacities.
        mSupport.battery(70);
        deviceIdle(false);
        mSupport.send(Intent.ACTION_SCREEN_ON);

        Map<String, String> data = lastUpload(1);
        assertEquals("true", data.get("smartdoze_feature"));
        assertEquals("true", data.get("in_smartdoze_mode"));
        assertEquals("1", data.get("smart_doze_freq"));
        assertEquals("1", data.get("doze_freq"));
        assertEquals(String.valueOf(30 * 60000), data.get("doze_time"));
        assertEquals(String.valueOf(35 * 60000), data.get("screen_off_time"));
        assertEquals("1", data.get("predict_sucess_times"));
        assertEquals(String.valueOf(PowerCapacityHelper.getBatteryRealtimeCapacity(mSupport.context, 80)
                - PowerCapacityHelper.getBatteryRealtimeCapacity(mSupport.context, 70)), data.get("power_usage"));
    }

    @Test
    public void plugInClosesTheWindowAndScreenOffWhileChargingOpensNone() {
        mSupport.startService();
        mSupport.send(Intent.ACTION_SCREEN_OFF);
        mSupport.idle(Duration.ofMinutes(3));
        // Plug-in ends the window after 3 minutes and uploads at once, giving 180000 ms.
        mSupport.send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(String.valueOf(3 * 60000), lastUpload(1).get("screen_off_time"));

        // No disconnect is sent, so the device is still charging. This second screen-off window
        // must not upload, and the count stays at one.
        mSupport.send(Intent.ACTION_SCREEN_ON);
        mSupport.send(Intent.ACTION_SCREEN_OFF);
        mSupport.idle(Duration.ofMinutes(20));
        mSupport.send(Intent.ACTION_SCREEN_ON);
        lastUpload(1);
    }

    @Test
    public void shortSleepIsAForbiddenReasonAndIsPredictedAgain() {
        // Screen-on history only 3 minutes ahead predicts a short sleep. After 10 minutes
        // screen-off, the test expects two predictions, reason_predict counted twice, and no smart
        // doze.
        screenHistory(3);
        mSupport.startService();
        mSupport.send(Intent.ACTION_SCREEN_OFF);
        mSupport.idle(Duration.ofMinutes(10));
        mSupport.send(Intent.ACTION_SCREEN_ON);

        Map<String, String> data = lastUpload(1);
        assertEquals("2", data.get("predict_times"));
        assertEquals("{reason_predict=2}", data.get("forbidden_reason"));
        assertEquals("0", data.get("smart_doze_freq"));
    }

    @Test
    public void smartDozeSetWithoutDeviceIdleCountsAFailure() {
        screenHistory(60);
        mSupport.startService();
        mSupport.send(Intent.ACTION_SCREEN_OFF);
        // No device-idle broadcast arrives during this window, so the smart doze that was set is
        // expected to count as one doze failure.
        mSupport.idle(Duration.ofMinutes(10));
        mSupport.send(Intent.ACTION_SCREEN_ON);

        Map<String, String> data = lastUpload(1);
        assertEquals("1", data.get("smart_doze_freq"));
        assertEquals("1", data.get("doze_fail_freq"));
    }
}
