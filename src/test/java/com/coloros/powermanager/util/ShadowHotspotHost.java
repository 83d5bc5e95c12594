package com.coloros.powermanager.util;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.TetheringManager;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.concurrent.Executor;

/**
 * Test host: plays the device's Wi-Fi hotspot, which Robolectric lacks (it has no tethering
 * service). Tethering of type Wi-Fi starts and stops it, and the hotspot's state is its sticky
 * WIFI_AP_STATE_CHANGED broadcast, as the system sends it; WifiManager.isWifiApEnabled reads it.
 */
public class ShadowHotspotHost {

    private static void switchHotspot(int type, int state) {
        if (type == TetheringManager.TETHERING_WIFI) {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(
                    WifiManager.WIFI_AP_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state));
        }
    }

    @Implements(TetheringManager.class)
    public static class Tethering {
        @Implementation
        protected void startTethering(int type, Executor executor,
                TetheringManager.StartTetheringCallback callback) {
            switchHotspot(type, WifiManager.WIFI_AP_STATE_ENABLED);
            executor.execute(callback::onTetheringStarted);
        }

        @Implementation
        protected void stopTethering(int type) {
            switchHotspot(type, WifiManager.WIFI_AP_STATE_DISABLED);
        }
    }

    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        protected boolean isWifiApEnabled() {
            Intent state = RuntimeEnvironment.getApplication().registerReceiver(null,
                    new IntentFilter(WifiManager.WIFI_AP_STATE_CHANGED_ACTION));
            return state != null && state.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0)
                    == WifiManager.WIFI_AP_STATE_ENABLED;
        }
    }
}
