/*
 * Drives power save through ColorOsPowerSaveMode with its feature flag declared. It checks,
 * through the platform managers and Settings, which radios, hotspot, brightness and screen-off
 * timeout StatusUtils turns off on entry and gives back on exit. Each test starts from fresh
 * singletons and a baseline of every radio on and automatic brightness at 100, which exit should
 * bring back. Every switch is followed by idling all loopers, so the assertions see settled state.
 * Exit skips whatever the user changed meanwhile, and in airplane mode it brings back only
 * location.
 */
package com.coloros.powermanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TetheringManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import com.coloros.powermanager.fuelgaue.ColorOsPowerSaveMode;
import com.coloros.powermanager.fuelgaue.ShadowPowerSaveHost;
import com.coloros.util.FeatureOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The CMCC power save switches the radios, the hotspot and the brightness off and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPowerSaveHost.class, ShadowHotspotHost.Tethering.class,
        ShadowHotspotHost.Wifi.class})
public class StatusUtilsTest {
    private Context mContext;
    private ContentResolver mResolver;
    private BluetoothAdapter mBluetooth;
    private WifiManager mWifi;
    private TelephonyManager mTelephony;
    private NfcAdapter mNfc;

    @Before
    public void setUp() {
        // Clears both singletons so that a state backed up in one test is not restored in the
        // next.
        ReflectionHelpers.setStaticField(StatusUtils.class, "sStatusUtils", null);
        ReflectionHelpers.setStaticField(ColorOsPowerSaveMode.class, "sColorOsPowerSaveMode", null);
        mContext = ApplicationProvider.getApplicationContext();
        mResolver = mContext.getContentResolver();
        // The power save feature flag; FeatureOption reads it when powerSave calls init.
        shadowOf(mContext.getPackageManager()).setSystemFeature("oppo.system.cmcc.powersave", true);
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        mBluetooth = BluetoothAdapter.getDefaultAdapter();
        // Every radio starts on, so entry has something to switch off and exit has something to
        // give back.
        mBluetooth.enable();
        mWifi = mContext.getSystemService(WifiManager.class);
        mWifi.setWifiEnabled(true);
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        mTelephony = mContext.getSystemService(TelephonyManager.class);
        shadowOf(mTelephony).setDataEnabled(true);
        mNfc = NfcAdapter.getDefaultAdapter(mContext);
        shadowOf(mNfc).setEnabled(true);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, 100);
    }

    private void powerSave(boolean enabled) {
        // Re-read on each switch, so features a test declares after setUp, like the business build
        // flag, take effect.
        FeatureOption.init(mContext);
        ColorOsPowerSaveMode.getInstance(mContext).setPowerSaveMode(enabled, false, false);
        idleAll();
    }

    /** Lets the radio state observer see what happened. */
    private static void idleAll() {
        // Observers may post to loopers other than the main one, so each known looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private void assertRadios(boolean bluetooth, boolean wifi, boolean gps, boolean data, boolean nfc) {
        assertEquals(bluetooth, mBluetooth.isEnabled());
        assertEquals(wifi, mWifi.isWifiEnabled());
        // Location counts as on only in high accuracy mode, the mode setUp chose.
        assertEquals(gps, Settings.Secure.getInt(mResolver, Settings.Secure.LOCATION_MODE, 0)
                == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(data, mTelephony.isDataEnabled());
        assertEquals(nfc, mNfc.isEnabled());
    }

    @Test
    public void enterSwitchesRadiosOffAndDimsThenLeaveRestores() {
        powerSave(true);
        assertRadios(false, false, false, false, false);
        // a tenth of the maximum 255, in manual mode
        assertEquals(25, Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        powerSave(true); // a repeated enable must not back up the switched-off states
        powerSave(false);
        assertRadios(true, true, true, true, true);
        assertEquals(100, Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void leaveKeepsWhatTheUserChangedAndRadiosOffInAirplaneMode() {
        powerSave(true);
        // the user turns Bluetooth on and off again during power save
        mBluetooth.enable();
        // The state broadcast lets StatusUtils note that the user touched Bluetooth. The later
        // disable sends none, so Bluetooth stays off on exit as the user left it.
        mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idleAll();
        mBluetooth.disable();
        powerSave(false);
        assertRadios(false, true, true, true, true);

        powerSave(true);
        // read from Settings.System, as the code does (a device redirects it to Settings.Global)
        Settings.System.putInt(mResolver, Settings.System.AIRPLANE_MODE_ON, 1);
        powerSave(false);
        // In airplane mode, exit turns back on only location; Bluetooth was already left off by
        // the user above.
        assertRadios(false, false, true, false, false);
    }

    /** Switches the hotspot as the Settings screen does. */
    private void hotspot(boolean on) {
        TetheringManager tethering = mContext.getSystemService(TetheringManager.class);
        if (on) {
            // Runnable::run calls the started callback inline on this thread.
            tethering.startTethering(TetheringManager.TETHERING_WIFI, Runnable::run,
                    new TetheringManager.StartTetheringCallback() {});
        } else {
            tethering.stopTethering(TetheringManager.TETHERING_WIFI);
        }
        idleAll();
    }

    @Test
    public void hotspotGoesOffAndBackUnlessTheUserChangedItOrAirplaneModeIsOn() {
        hotspot(true);
        powerSave(true);
        assertFalse(mWifi.isWifiApEnabled());
        powerSave(false);
        // A hotspot that was on before entry comes back on exit.
        assertTrue(mWifi.isWifiApEnabled());

        powerSave(true);
        hotspot(true); // the user turns the hotspot on and off again during power save
        hotspot(false);
        // Having seen the user's toggle, exit leaves the hotspot off.
        powerSave(false);
        assertFalse(mWifi.isWifiApEnabled());

        hotspot(true);
        powerSave(true);
        Settings.System.putInt(mResolver, Settings.System.AIRPLANE_MODE_ON, 1);
        // Airplane mode set during power save keeps the hotspot off on exit.
        powerSave(false);
        assertFalse(mWifi.isWifiApEnabled());
    }

    @Test
    public void hotspotThatPushedWifiOffKeepsWifiOffInPowerSaveAndGivesItBackLater() {
        StatusUtils statusUtils = StatusUtils.getInstance(mContext);
        statusUtils.setWifiAPEnable(mContext, true); // Wi-Fi goes off, its state is saved
        idleAll();
        powerSave(true);
        // Wi-Fi stays off during power save; it was already off because of the hotspot.
        assertFalse(mWifi.isWifiEnabled());
        powerSave(false);
        assertTrue(mWifi.isWifiApEnabled());
        // Exit brings the hotspot back but not Wi-Fi, whose saved state belongs to the hotspot
        // switch.
        assertFalse(mWifi.isWifiEnabled());
        statusUtils.setWifiAPEnable(mContext, false);
        // There is no idle before this check: turning the hotspot off through StatusUtils gives
        // Wi-Fi back at once.
        assertTrue(mWifi.isWifiEnabled());
    }

    @Test
    public void businessCustomBuildLeavesWifiGpsAndData() {
        shadowOf(mContext.getPackageManager()).setSystemFeature("oppo.business.custom", true);
        powerSave(true);
        // With the business build flag, only Bluetooth and NFC go off; Wi-Fi, location and data
        // stay on.
        assertRadios(false, true, true, true, false);
    }

    @Test
    public void screenOffSwitchCapsTimeoutAt30sAndRestoresIt() {
        StatusUtils statusUtils = StatusUtils.getInstance(mContext);
        Settings.System.putLong(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        statusUtils.setScreenOffTimeSwitchOn(mContext, true);
        // A 60 s timeout is capped to 30 s while the switch is on, and the 60 s is given back when
        // the switch goes off.
        assertEquals(30000, statusUtils.getScreenOffTimeValue(mContext));
        statusUtils.setScreenOffTimeSwitchOn(mContext, false);
        assertEquals(60000, statusUtils.getScreenOffTimeValue(mContext));

        // a timeout the user chose meanwhile stays
        statusUtils.setScreenOffTimeSwitchOn(mContext, true);
        statusUtils.setScreenOffTimeValue(mContext, 15000);
        statusUtils.setScreenOffTimeSwitchOn(mContext, false);
        assertEquals(15000, statusUtils.getScreenOffTimeValue(mContext));
    }
}
