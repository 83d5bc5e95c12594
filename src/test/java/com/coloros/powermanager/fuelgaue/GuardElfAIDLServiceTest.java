/*
 * Binds GuardElfAIDLService under Robolectric and drives it through its AIDL interface. Switching
 * the chief preference on and then off must flip the device's power save mode and log one enter
 * event and one exit event. getList must split a stored comma list. The shadow named in @Config
 * makes isPowerSaveMode follow setPowerSaveModeEnabled, so the switch has a visible effect.
 */
package com.coloros.powermanager.fuelgaue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.test.core.app.ApplicationProvider;

import com.coloros.oppoguardelf.GuardElfDataManager;
import com.coloros.oppoguardelf.IGuardElfAIDLInterface;
import com.coloros.oppoguardelf.UploadDataUtil;
import com.oppo.statistics.NearMeStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** A bound client switches power save and reads the named lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPowerSaveHost.class)
public class GuardElfAIDLServiceTest {

    @Test
    public void boundClientSwitchesPowerSaveAndReadsLists() throws Exception {
        // The three singletons and the static event list outlive a single test, so they are
        // cleared first. Otherwise an instance built against an earlier test's application could
        // answer.
        ReflectionHelpers.setStaticField(UploadDataUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ColorOsPowerSaveMode.class, "sColorOsPowerSaveMode", null);
        ReflectionHelpers.setStaticField(GuardElfDataManager.class, "sGuardElfDataManager", null);
        NearMeStatistics.EVENTS.clear();
        Context context = ApplicationProvider.getApplicationContext();
        context.getSharedPreferences("guard_elf_data", Context.MODE_PRIVATE).edit()
                .putString("doze_white_list", "com.example.mail,com.example.chat").commit();
        PowerManager powerManager = context.getSystemService(PowerManager.class);

        // In the same process, the generated asInterface returns the local stub itself, so each
        // call below runs synchronously on this thread.
        IGuardElfAIDLInterface service = IGuardElfAIDLInterface.Stub.asInterface(
                Robolectric.buildService(GuardElfAIDLService.class).create().get().onBind(new Intent()));

        service.onChiefPrefChanged(true);
        assertTrue(powerManager.isPowerSaveMode());
        service.onChiefPrefChanged(false);
        assertFalse(powerManager.isPowerSaveMode());
        assertEquals(2, NearMeStatistics.EVENTS.size());
        assertEquals("20089/power_save_enter {reason=Battery}", NearMeStatistics.EVENTS.get(0));
        assertTrue(NearMeStatistics.EVENTS.get(1).startsWith("20089/power_save_exit"));
        assertTrue(NearMeStatistics.EVENTS.get(1).contains("level=-1"));

        // The stored value is split on commas in order, so "com.example.mail,com.example.chat"
        // gives a two-element list. An unknown name gives an empty list, not null, because isEmpty
        // is called on the result.
        assertEquals(Arrays.asList("com.example.mail", "com.example.chat"), service.getList("doze_white_list"));
        assertTrue(service.getList("no_such_list").isEmpty());
    }
}
