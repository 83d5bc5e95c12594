/*
 * Tests the torch manager against shadowed telephony and system properties. Opening sets the LED
 * property and registers a call-state listener, and a ringing call then closes the torch and drops
 * the listener. LED file changes reach the state listener until destroy. A torch opened while a
 * call is already off-hook keeps its listener when another call rings.
 */
package com.coloros.flashlight.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.FileObserver;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import com.coloros.flashlight.FlashLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host cannot hold the LED file /proc/qcom_flash, so every read of it gives 0 (off) here;
 * the state the handler stores after reading 1 on a device is set with setFlashLightState(1).
 */
@RunWith(RobolectricTestRunner.class)
public class FlashLightManagerImplTest {
    private final Application mContext = ApplicationProvider.getApplicationContext();
    private final TelephonyManager mTelephonyManager = mContext.getSystemService(TelephonyManager.class);

    @Test
    public void torchOpensClosesOnACallReportsLedChangesAndStopsOnDestroy() {
        FlashLightManagerImpl manager = new FlashLightManagerImpl(mContext);
        List<FlashLight> seen = new ArrayList<>();
        manager.setStateListener(seen::add);

        manager.open();
        assertEquals("1", SystemProperties.get("sys.flashlight.led"));
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, callListenerEvents());

        // Marks the torch as on, so the ringing call has an open torch to close.
        manager.setFlashLightState(1);
        shadowOf(mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        shadowOf(Looper.getMainLooper()).idle();
        // Closed: the LED reads off here, so nothing more goes to the device, and the call
        // listener is dropped.
        assertEquals(0, callListenerEvents());

        // The LED observer is a private field read by reflection, and the event names the LED
        // file.
        FileObserver ledFileObserver = ReflectionHelpers.getField(manager, "mFileObserver");
        ledFileObserver.onEvent(FileObserver.MODIFY, "qcom_flash");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        // The reported state is off because the file read gives 0 here.
        assertFalse(seen.get(0).isOn());

        manager.destroy();
        ledFileObserver.onEvent(FileObserver.MODIFY, "qcom_flash");
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy the same event adds nothing, so the list still holds one state.
        assertEquals(1, seen.size());
    }

    @Test
    public void torchOpenedDuringACallIsNotClosedByTheCall() {
        // Grants the phone-state permission and one active subscription, id 7 in slot 0, mapped to
        // the same TelephonyManager, so the off-hook state set before construction is what the
        // manager sees.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(mContext.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo());
        shadowOf(mTelephonyManager).setTelephonyManagerForSubscriptionId(7, mTelephonyManager);
        shadowOf(mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        FlashLightManagerImpl manager = new FlashLightManagerImpl(mContext);

        manager.open();
        manager.setFlashLightState(1);
        shadowOf(mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        shadowOf(Looper.getMainLooper()).idle();

        // The listener is still registered after the ring, so the torch was left open.
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, callListenerEvents());
    }

    /** The events the call listener last asked the telephony service for; 0 once it is dropped. */
    private int callListenerEvents() {
        return shadowOf(mTelephonyManager).getEventFlags();
    }
}
