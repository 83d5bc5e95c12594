/*
 * Boots the app twice by broadcasting BOOT_COMPLETED to its own package. Each time it checks that
 * FeatureOption re-reads the declared system features and the hypnus and brand properties. Empty
 * properties and no features give the defaults; then the declared features and "supported:1"
 * states turn the flags on.
 */
package com.coloros.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureOptionTest {

    private void boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so idling it makes the boot handling finish before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootReadsFeaturesPropertiesAndHypnusStates() {
        Application app = ApplicationProvider.getApplicationContext();
        SystemProperties.set("sys.hypnus.highperf.state", "");
        SystemProperties.set("sys.hypnus.bench.state", "");
        boot(app);
        assertFalse(FeatureOption.isFeatureCmccStrategyVersion());
        assertFalse(FeatureOption.isFeatureHypnusSupported());
        assertFalse(FeatureOption.isFeatureBMModeSupport());
        // The thousand-based memory unit is the default while its feature is absent.
        assertTrue(FeatureOption.isFeatureMemUnitThousandSupported());
        assertFalse(FeatureOption.isRealmeDevice());

        shadowOf(app.getPackageManager()).setSystemFeature("oppo.system.cmcc.powersave", true);
        shadowOf(app.getPackageManager()).setSystemFeature("oppo.memory.unit.in.poweroften", true);
        SystemProperties.set("ro.product.brand.sub", "Realme");
        SystemProperties.set("sys.hypnus.highperf.state", "supported:1");
        SystemProperties.set("sys.hypnus.bench.state", "supported:1");
        boot(app);
        assertTrue(FeatureOption.isFeatureCmccStrategyVersion());
        assertTrue(FeatureOption.isFeatureHypnusSupported());
        assertTrue(FeatureOption.isFeatureBMModeSupport());
        // The bench state alone does not turn on the V2 bench mode.
        assertFalse(FeatureOption.isFeatureRMBenchModeV2());
        // Declaring the memory-unit feature turns the thousand-based unit off.
        assertFalse(FeatureOption.isFeatureMemUnitThousandSupported());
        assertTrue(FeatureOption.isRealmeDevice());
    }
}
