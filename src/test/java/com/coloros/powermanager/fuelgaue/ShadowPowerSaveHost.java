package com.coloros.powermanager.fuelgaue;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Test host: plays the system's power service behind PowerManager.setPowerSaveModeEnabled, which
 * Robolectric leaves without effect, so that isPowerSaveMode follows it.
 */
@Implements(PowerManager.class)
public class ShadowPowerSaveHost extends ShadowPowerManager {
    @Implementation
    protected boolean setPowerSaveModeEnabled(boolean mode) {
        setIsPowerSaveMode(mode);
        return true;
    }
}
