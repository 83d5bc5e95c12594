/*
 * Starts the app through GoogleHost's boot with the cn.google.services feature on and checks the
 * GMS network countdown: the stored start time, the RTC alarm 30 hours later, and the
 * ALLOW_SETTING value that ends at 1. Network, installs and broadcasts go through GoogleHost, and
 * tearDown resets it.
 */
package com.coloros.powermanager.fuelgaue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.coloros.powermanager.google.GoogleHost;
import com.coloros.powermanager.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** The GMS network countdown on a CN-Google build, driven from the app's boot start. */
@RunWith(RobolectricTestRunner.class)
public class GoogleNetworkReceiverTest {
    /**
     * 30 hours in milliseconds, the countdown length the alarm time is checked against.
     */
    private static final long DELAY = 30L * 60 * 60 * 1000;
    private GoogleHost mHost;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mHost = new GoogleHost();
        mResolver = mHost.app.getContentResolver();
        shadowOf(mHost.app.getPackageManager()).setSystemFeature("cn.google.services", true);
        // Automatic time is on; the third test turns it off.
        Settings.Global.putString(mResolver, Settings.Global.AUTO_TIME, "1");
        mHost.network(true, "460001234567890");
    }

    @After
    public void tearDown() {
        mHost.reset();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(mHost.app.getSystemService(AlarmManager.class));
    }

    /** The countdown's alarm: other parts of the boot start set alarms of their own. */
    private ShadowAlarmManager.ScheduledAlarm gmsAlarm() {
        // Matches on the receiver class in the PendingIntent's saved intent; returns null when no
        // such alarm is set.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && GoogleNetworkReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private int allowed() {
        // 0 when the setting has never been written.
        return Settings.Global.getInt(mResolver, GoogleHost.ALLOW_SETTING, 0);
    }

    @Test
    public void countdownStartsAMinuteAfterBootAndItsAlarmAllowsGms() {
        long before = System.currentTimeMillis();
        mHost.boot();
        assertEquals(0, Utils.getGoogleNetworkDelayStartTime(mHost.app));
        // The start time stays 0 right after boot and is written only once a minute of main-looper
        // time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        long start = Utils.getGoogleNetworkDelayStartTime(mHost.app);
        assertTrue(start >= before);
        ShadowAlarmManager.ScheduledAlarm alarm = gmsAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(start + DELAY, alarm.triggerAtTime);
        assertEquals(0, allowed());

        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, allowed());
    }

    @Test
    public void startTimeWithinFiveMinutesOfItsEndAllowsAtOnce() {
        // The start time is chosen so the countdown ends 4 minutes from now, which is within the
        // five minutes: boot allows GMS at once and sets no alarm.
        Utils.setGoogleNetworkDelayStartTime(mHost.app, System.currentTimeMillis() - DELAY + 4 * 60 * 1000);
        mHost.boot();
        assertEquals(1, allowed());
        assertNull(gmsAlarm());
    }

    @Test
    public void firstMobileDataUseAllowsAtOnceAndStopsWatching() {
        // With automatic time off and another network, boot registers one AUTO_TIME observer, and
        // the observer is removed once GMS is allowed.
        Settings.Global.putString(mResolver, Settings.Global.AUTO_TIME, "0");
        mHost.network(true, "310260000000000");
        mHost.install("com.google.android.gms", 10100);
        mHost.boot();
        assertEquals(1, shadowOf(mResolver).getContentObservers(
                Settings.Global.getUriFor(Settings.Global.AUTO_TIME)).size());
        mHost.idleGoogle(5);

        assertEquals(1, allowed());
        assertTrue(shadowOf(mResolver).getContentObservers(
                Settings.Global.getUriFor(Settings.Global.AUTO_TIME)).isEmpty());
        // the restriction goes on working after the countdown left it
        SystemProperties.set("android.telephony.mcc_change", "460");
        mHost.network(true, "460001234567890");
        mHost.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.idleGoogle(5);
        // mcc_change is set before the network change so the broadcast is handled with it in
        // place; 10100 is the uid GMS was installed under above.
        assertEquals(4, mHost.policy(10100));
    }
}
