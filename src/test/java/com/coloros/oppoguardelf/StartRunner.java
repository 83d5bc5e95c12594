package com.coloros.oppoguardelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app in the Robolectric host, as `mvn test -Dtest=StartRunner` does.
 * It creates the Application, sends BOOT_COMPLETED and prints what each component did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() {
        Application app = ApplicationProvider.getApplicationContext();
        say("application " + app.getPackageName() + " created");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        say("boot start: feature flags read, cmcc=" + com.coloros.util.FeatureOption.isFeatureCmccStrategyVersion());

        // issue 11: smart doze (the ROM-update and notification providers are other apps' stand-ins)
        boolean smartDozeAsked = false;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            smartDozeAsked |= started.getComponent() != null && started.getComponent().getClassName()
                    .equals(com.coloros.powermanager.smartdoze.SmartDozeService.class.getName());
        }
        say("smart doze: boot start asked for SmartDozeService: " + smartDozeAsked);
        java.io.File smartDozeDir = new java.io.File(com.coloros.oppoguardelf.OppoGuardElfConstants.XMLPATH);
        java.io.File smartDozeMade = null;
        for (java.io.File dir = smartDozeDir; dir != null && !dir.exists(); dir = dir.getParentFile()) {
            smartDozeMade = dir;
        }
        org.robolectric.Robolectric.setupContentProvider(com.nearme.romupdate.provider.RomUpdateProvider.class,
                com.nearme.romupdate.provider.RomUpdateProvider.AUTHORITY);
        org.robolectric.Robolectric.setupContentProvider(com.coloros.atom.AtomDbProvider.class,
                com.coloros.atom.AtomDbProvider.AUTHORITY);
        android.content.ContentValues rus = new android.content.ContentValues();
        rus.put("filtername", "guardelf_smart_doze_support");
        rus.put("xml", "<filter-conf><guardelf_smart_doze_support>true</guardelf_smart_doze_support></filter-conf>");
        app.getContentResolver().insert(com.nearme.romupdate.provider.RomUpdateProvider.CONTENT_URI, rus);
        rus.put("filtername", "guardelf_smart_doze_config");
        rus.put("xml", "<filter-conf><SmartDozeNotificationClickRatio>0.3</SmartDozeNotificationClickRatio></filter-conf>");
        app.getContentResolver().insert(com.nearme.romupdate.provider.RomUpdateProvider.CONTENT_URI, rus);
        long smartDozeStart = System.currentTimeMillis() - 20 * 86400000L;
        for (int i = 0; i < 120; i++) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("currentMs", smartDozeStart + i * 4 * 3600000L);
            row.put("reason", i % 2 == 0 ? "com.example.chat" : "com.example.news");
            row.put("action", i % 4 == 0 ? "click" : "post");
            app.getContentResolver().insert(com.coloros.atom.AtomDbProvider.NOTIFICATION_URI, row);
        }
        org.robolectric.android.controller.ServiceController<com.coloros.powermanager.smartdoze.SmartDozeService>
                smartDoze = org.robolectric.Robolectric.buildService(
                        com.coloros.powermanager.smartdoze.SmartDozeService.class).create().startCommand(0, 1);
        com.coloros.powermanager.smartdoze.TrainController train =
                com.coloros.powermanager.smartdoze.TrainController.getInstance(smartDoze.get());
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if (com.coloros.powermanager.smartdoze.SmartDozeConfig.SMARTDOZE_THREAD_NAME.equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        com.coloros.powermanager.smartdoze.SmartDozeConfig smartDozeConfig =
                com.coloros.powermanager.smartdoze.SmartDozeConfig.getInstance();
        say("smart doze: service created, RUS switch open="
                + com.coloros.powermanager.smartdoze.rus.RomUpdateHelper.getInstance(app).isMainSwitchOpen()
                + ", click ratio from RUS=" + smartDozeConfig.mNotificationMinClickRatio + " written to "
                + com.coloros.powermanager.smartdoze.SmartDozeConfig.CONFIG_FILE + " ("
                + new java.io.File(com.coloros.powermanager.smartdoze.SmartDozeConfig.CONFIG_FILE).exists() + ")");
        say("smart doze: trained on 120 notifications, important apps="
                + train.getWhiteListManager().getImportantWhiteList());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(20));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        say("smart doze: screen off 20 minutes then on, uploaded "
                + com.oppo.statistics.NearMeStatistics.EVENTS.get(com.oppo.statistics.NearMeStatistics.EVENTS.size() - 1));
        smartDoze.destroy();
        new java.io.File(com.coloros.powermanager.smartdoze.SmartDozeConfig.CONFIG_FILE).delete();
        for (java.io.File dir = smartDozeDir; smartDozeMade != null && dir != null; dir = dir.getParentFile()) {
            dir.delete();
            if (dir.equals(smartDozeMade)) {
                break;
            }
        }
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
