/*
 * Covers EapConfigManager copying the EAP config into its stored file, both at boot (asset against
 * stored version) and from the ROM-update provider (new XML against stored version), and reading
 * it back. Updates run on a thread named update_eap_moa_config, so every update is followed by
 * joinUpdates before the stored file is read. tearDown deletes the stored file and its empty
 * folders, so each test starts from the asset alone.
 */
package com.coloros.performance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import androidx.test.core.app.ApplicationProvider;

import com.color.settings.ColorSettings;
import com.coloros.performance.service.FrameCollectService;
import com.coloros.performance.service.FrameCollectServiceTest;
import com.nearme.romupdate.provider.RomUpdateProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** The EAP config copy at boot and from the ROM-update provider, and reading it back. */
@RunWith(RobolectricTestRunner.class)
public class EapConfigManagerTest {
    private static final File STORED = new File(EapConfigManager.EAP_CONFIG_FULL_FILE_NAME);
    private final Application mApp = ApplicationProvider.getApplicationContext();
    private ServiceController<FrameCollectService> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
        FrameCollectServiceTest.removeConfig();
    }

    @Test
    public void bootCopiesAssetUnlessStoredIsNewerAndReadFallsBackToAsset() throws Exception {
        // Nothing is stored yet, so these values come from the asset.
        EapConfig fallback = EapConfigManager.readEapConfig(mApp);
        assertTrue("asset values", fallback.isOwnJavaCrashLogSwitch());

        // Stored version 30000000 is above the asset's 20191125, so the boot copy keeps it along
        // with threshold 9; stored version 1 is below it, so the asset replaces it and the
        // threshold goes back to 5.
        store(30000000, 9);
        update(true);
        assertTrue(stored().contains("<version>30000000</version>"));
        assertEquals(9, EapConfigManager.readEapConfig(mApp).getCrashMergeRepeatThreshold());

        store(1, 9);
        update(true);
        assertTrue(stored().contains("<version>20191125</version>"));
        assertEquals(5, EapConfigManager.readEapConfig(mApp).getCrashMergeRepeatThreshold());
    }

    @Test
    public void romUpdateReplacesOnlyWithNotOlderVersionAndServiceRereads() throws Exception {
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        update(true);
        // The service is created but not started; its observer sees provider changes and starts
        // the update.
        mController = Robolectric.buildService(FrameCollectService.class).create();
        FrameCollectServiceTest.idleAll();

        ContentValues values = new ContentValues();
        values.put("filtername", EapConfigManager.EAP_CONFIG_LIST);
        values.put("xml", config(20200101, 7));
        mApp.getContentResolver().insert(RomUpdateProvider.CONTENT_URI, values);
        awaitUpdate();
        assertTrue(stored().contains("<version>20200101</version>"));

        // Version 20190101 is older than the stored 20200101, so the file keeps threshold 7
        // instead of 8.
        values.put("xml", config(20190101, 8));
        mApp.getContentResolver().update(RomUpdateProvider.CONTENT_URI, values, null, null);
        awaitUpdate();
        assertTrue(stored().contains("<crashMergeRepeatThreshold>7<"));

        // The file has already changed on disk, but the running service rereads it only when its
        // observer is told.
        FrameCollectServiceTest.configRewritten(mController.get());
        assertTrue(FrameCollectServiceTest.dump(mController.get(), "-config")
                .contains("crashMergeRepeatThreshold=7"));
    }

    private static String config(int version, int crashThreshold) {
        return "<filter-conf><version>" + version + "</version><crashMergeRepeatThreshold>"
                + crashThreshold + "</crashMergeRepeatThreshold></filter-conf>";
    }

    private void store(int version, int crashThreshold) {
        // Same relative path as FrameCollectServiceTest.CONFIG, the path the stored file is
        // deleted from.
        ColorSettings.writeConfigString(mApp, "eap_moa/config/eap_config_list.xml", 0,
                config(version, crashThreshold));
    }

    private static String stored() throws Exception {
        return new String(Files.readAllBytes(STORED.toPath()), "UTF-8");
    }

    private void update(boolean isBoot) throws InterruptedException {
        EapConfigManager.updateEapConfig(mApp, isBoot);
        joinUpdates();
    }

    /** Lets the service's observer see the provider change, then waits for the update thread. */
    private static void awaitUpdate() throws InterruptedException {
        FrameCollectServiceTest.idleAll();
        joinUpdates();
    }

    private static void joinUpdates() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("update_eap_moa_config".equals(thread.getName())) {
                // Waits at most 10 s for each thread; only live threads are listed, so a thread
                // that has ended is not waited for.
                thread.join(10000);
            }
        }
    }
}
