/*
 * Drives the whole app once inside the Robolectric host and reports each step as a "[start]" line
 * through say instead of asserting anything. start gets the Application, broadcasts BOOT_COMPLETED
 * to the app's own package, drains the main looper, then calls the feature routines in a fixed
 * order and ends with the abnormal-app monitor's lines. The routines share process-wide state: the
 * main looper and named background loopers they idle, the static NearMeStatistics.EVENTS list,
 * system properties, settings, preferences and files on disk. smartDoze and performance inspect
 * what the boot broadcast started, so they must run after it. Screens are rendered to PNG files
 * under target by savePng.
 */
package com.coloros.oppoguardelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app in the Robolectric host, as `mvn test -Dtest=StartRunner` does.
 * It creates the Application, sends BOOT_COMPLETED and prints what each component did.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.android.surfaceflinger.ShadowServiceManagerWithAdded.class)
public class StartRunner {

    @Test
    public void start() {
        // Robolectric has already built the Application from the manifest by the time the test
        // body runs.
        Application app = ApplicationProvider.getApplicationContext();
        say("application " + app.getPackageName() + " created");
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Broadcast delivery is queued on the paused main looper, so nothing a receiver does is
        // visible until this idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        // Read only after the idle so the flag reflects whatever the boot handling set.
        say("boot start: feature flags read, cmcc=" + com.coloros.util.FeatureOption.isFeatureCmccStrategyVersion());
        googleRestriction(app);
        flashlightAndStorageBar(app);
        guardElfService(app);
        powerSaveScreens();
        batteryUsageScreens(app);
        smartDoze(app);
        performance(app);
        // abnormal-app monitor
        for (String line : com.coloros.abnormalmanager.AbnormalStartRun.run(app)) {
            say(line);
        }
    }

    /** Google network restriction and the GMS network countdown. */
    private static void googleRestriction(Application app) {
        // Advances the main looper's clock by one minute, so messages posted with delays up to a
        // minute are run as well as pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // Idling the main looper does not touch other loopers; the background looper whose thread
        // is named google_check is idled explicitly so its queued check completes before the
        // results are read.
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if ("google_check".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        android.content.ContentResolver resolver = app.getContentResolver();
        // -1 is returned only when the secure setting was never written; the broadcast count comes
        // from the shadow's record of every intent sent so far, filtered by the restrict-change
        // action.
        say("google restriction: checked at boot, google_restric_info="
                + android.provider.Settings.Secure.getInt(resolver, "google_restric_info", -1)
                + ", restrict broadcasts=" + shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "oppo.intent.action.google_restrict_change".equals(i.getAction())).count());
        // allow_gms_network reads as 0 when the global setting is absent.
        say("gms network countdown: cn google=" + com.coloros.util.FeatureOption.issFeatureCnGoogle()
                + ", start time=" + com.coloros.powermanager.util.Utils.getGoogleNetworkDelayStartTime(app)
                + ", allow_gms_network=" + android.provider.Settings.Global.getInt(resolver,
                "oppo_comm_simsettings_allow_gms_network", 0));
    }

    /** Flashlight and storage bar. */
    private static void flashlightAndStorageBar(Application app) {
        // open and destroy are paired here; the LED state is read between them while the manager
        // is open.
        com.coloros.flashlight.impl.FlashLightManagerImpl torch = new com.coloros.flashlight.impl.FlashLightManagerImpl(app);
        torch.open();
        say("flashlight: opened, device LED " + android.os.SystemProperties.get("sys.flashlight.led")
                + ", LED control file present " + com.coloros.flashlight.impl.FlashLightManagerImpl.supportCtrlFormFile()
                + ", LED state read " + torch.getLedState());
        torch.destroy();
        say("flashlight: destroyed, LED file no longer watched");
        // Number of ShadowStatFs blocks in one GiB; 1024*1024*1024 is 1073741824, which still fits
        // in an int before the division.
        int blocksPerGb = 1024 * 1024 * 1024 / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE;
        // registerStats takes block counts: 52 GiB total and 0.4 GiB each for free and available.
        // The multiplication comes before the division by 5, so the fraction is not truncated to
        // zero.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(),
                52 * blocksPerGb, blocksPerGb * 2 / 5, blocksPerGb * 2 / 5);
        try {
            // createView builds the view by class name with an empty attribute set, so no layout
            // resource is needed.
            android.view.View bar = android.view.LayoutInflater.from(app).createView(app,
                    com.coloros.storage.widget.DataDialogMonitorView.class.getName(), null,
                    org.robolectric.Robolectric.buildAttributeSet().build());
            // Width is forced to exactly 800 px; an UNSPECIFIED height lets the view choose its
            // own.
            bar.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            // Laying out at the measured height gives the view a real size, which savePng needs
            // for a non-empty bitmap.
            bar.layout(0, 0, 800, bar.getMeasuredHeight());
            String png = savePng(bar, "storage-bar");
            // The shown total is divided by 1 GiB in long arithmetic, so any remainder is dropped.
            say("storage bar: data partition " + com.coloros.storage.StorageUtils.getDataCapacity()
                    + " bytes shown as " + com.coloros.storage.StorageUtils.getShowTotalData() / (1024L * 1024L * 1024L)
                    + " GB, free " + com.coloros.storage.StorageUtils.getDataFreeSpace()
                    + ", low threshold " + com.coloros.storage.StorageUtils.getDataLowThreshold() + "; drawn to " + png);
        } catch (Exception e) {
            // Any exception while building, measuring or drawing the bar is printed and the run
            // goes on to the next routine.
            say("storage bar: not drawn: " + e);
        }
    }

    /** Guard-elf AIDL service: a client binds it, switches power save on and off and reads a list. */
    private static void guardElfService(Application app) {
        // Stores a comma-separated doze_white_list value in the guard_elf_data preferences before
        // the service is created. commit writes synchronously, so the value is on disk before the
        // next line.
        app.getSharedPreferences("guard_elf_data", android.content.Context.MODE_PRIVATE).edit()
                .putString("doze_white_list", "com.example.mail,com.example.chat").commit();
        // create runs the service's onCreate; the binder from onBind is wrapped by asInterface.
        // Because the stub lives in the same process, the returned interface calls the service
        // directly without IPC.
        IGuardElfAIDLInterface guardElf = IGuardElfAIDLInterface.Stub.asInterface(org.robolectric.Robolectric
                .buildService(com.coloros.powermanager.fuelgaue.GuardElfAIDLService.class).create().get()
                .onBind(new Intent()));
        try {
            guardElf.onChiefPrefChanged(true);
            guardElf.onChiefPrefChanged(false);
            // Switching power save on then off; the whole statistics event list is printed to show
            // what was uploaded.
            say("guard-elf service: onChiefPrefChanged(true/false) uploaded " + com.oppo.statistics.NearMeStatistics.EVENTS);
            // A stored key and an unknown key are queried side by side so their results can be
            // compared.
            say("guard-elf service: getList(doze_white_list) = " + guardElf.getList("doze_white_list")
                    + ", getList(unknown) = " + guardElf.getList("unknown"));
        } catch (android.os.RemoteException e) {
            // The interface declares RemoteException; it is turned into an AssertionError so the
            // run stops visibly.
            throw new AssertionError(e);
        }
    }

    /** Power-save screen. */
    private static void powerSaveScreens() {
        // setup drives the activity through create, start, post-create, resume and visible.
        android.app.Activity powerSave = org.robolectric.Robolectric.buildActivity(
                com.coloros.powermanager.fuelgaue.PowerSaveActivity.class).setup().get();
        // Runs work the activity posted while starting, so the title and drawn content are settled
        // before the screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        say("power-save screen opened: " + powerSave.getTitle() + ", PNG " + savePng(powerSave.getWindow().getDecorView(), "power_save"));
        android.app.Activity optimization = org.robolectric.Robolectric.buildActivity(
                com.coloros.powermanager.fuelgaue.PowerSaveSecondActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        say("default-optimization screen opened: " + optimization.getTitle() + ", PNG "
                + savePng(optimization.getWindow().getDecorView(), "power_save_default_optimization"));
    }

    /** Battery usage screens. */
    private static void batteryUsageScreens(Application app) {
        // Each row pairs a package with its label; power holds the matching drain values at the
        // same index.
        String[][] apps = {{"com.example.maps", "Maps"}, {"com.example.video", "Video"},
                {"com.example.chat", "Chat"}, {"com.smallapp.engine", "Small apps"}};
        double[] power = {42, 30, 12, 9};
        java.util.List<com.android.internal.os.BatterySipper> device = new java.util.ArrayList<>();
        // Each app is installed with uid 10100+i, and the uid is mapped back to its package, so
        // uid and package lookups resolve for i = 0..3.
        for (int i = 0; i < apps.length; i++) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = apps[i][0];
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = apps[i][0];
            info.applicationInfo.nonLocalizedLabel = apps[i][1];
            info.applicationInfo.uid = 10100 + i;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setPackagesForUid(10100 + i, apps[i][0]);
            // The anonymous FakeUid subclass answers getProcessStateTime with 25 minutes in
            // microseconds (25*60*1000000 = 1500000000) for every state.
            com.android.internal.os.BatterySipper sipper = new com.android.internal.os.BatterySipper(
                    com.android.internal.os.BatterySipper.DrainType.APP,
                    new com.coloros.powermanager.fuelgaue.FakeUid(10100 + i) {
                        @Override
                        public long getProcessStateTime(int state, long elapsedRealtimeUs, int which) {
                            return 25 * 60 * 1000000L;
                        }
                    }, power[i]);
            sipper.packageWithHighestDrain = apps[i][0];
            device.add(sipper);
        }
        // Screen drain has no uid, 55 as its power and two hours of usage.
        com.android.internal.os.BatterySipper screen = new com.android.internal.os.BatterySipper(
                com.android.internal.os.BatterySipper.DrainType.SCREEN, null, 55);
        screen.usageTimeMs = 2 * 3600 * 1000L;
        device.add(screen);
        // Installs the list statically so it is in place before the usage screen is opened.
        com.android.internal.os.BatteryStatsHelper.setDeviceUsageList(device);
        // The provider is registered under its AUTHORITY before any insert below is made.
        org.robolectric.Robolectric.setupContentProvider(com.smallapp.usage.SmallAppUsageProvider.class,
                com.smallapp.usage.SmallAppUsageProvider.AUTHORITY);
        String[] smallApps = {"Puzzle", "Weather card"};
        for (int i = 0; i < smallApps.length; i++) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("name", smallApps[i]);
            values.put("pkg", "com.mini." + i);
            // Durations grow with i: 600000 ms (10 minutes) for the first small app and 1200000 ms
            // (20 minutes) for the second.
            values.put("duration", (i + 1) * 600000L);
            app.getContentResolver().insert(com.coloros.powermanager.util.BatteryPowerHelper.SMALL_APP_URI, values);
        }
        // Today's local midnight, the reference point for all snapshot times.
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        midnight.set(java.util.Calendar.MILLISECOND, 0);
        long hour = 3600 * 1000L;
        // Offsets from midnight: today 00:00, yesterday 18:00, yesterday 00:00, the day before at
        // 18:00, the day before at 00:00, and today 18:00.
        long[] times = {0, -6 * hour, -24 * hour, -30 * hour, -48 * hour, 18 * hour};
        for (int i = 0; i < times.length; i++) {
            long time = midnight.getTimeInMillis() + times[i];
            // Future times are skipped, so the today-18:00 snapshot exists only when the run
            // happens after 18:00; midnight itself is never in the future.
            if (time > System.currentTimeMillis()) {
                continue;
            }
            java.util.ArrayList<com.coloros.powermanager.util.PowerSipper> rows = new java.util.ArrayList<>();
            // apps[i % 3] cycles Maps, Video, Chat; values grow with i, e.g. i = 1 gives an APP
            // row for Video with 7 and a SCREEN row with 3600000 ms and 12.
            rows.add(new com.coloros.powermanager.util.PowerSipper("APP", apps[i % 3][0], apps[i % 3][0], 0, 0, 0, 6 + i, null));
            rows.add(new com.coloros.powermanager.util.PowerSipper("SCREEN", null, "SCREEN", 1800000L * (i + 1), 0, 0, 10 + 2 * i, null));
            com.coloros.powermanager.util.BatteryPowerHelper.saveSnapshot(app, time, rows, false);
        }

        com.coloros.powermanager.fuelgaue.PowerUsageActivity activity = org.robolectric.Robolectric
                .buildActivity(com.coloros.powermanager.fuelgaue.PowerUsageActivity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(com.coloros.oppoguardelf.R.id.power_usage_pager);
        String[] names = {"today", "yesterday", "day-before"};
        androidx.preference.PreferenceFragmentCompat today = null;
        for (int page = 0; page < names.length; page++) {
            // false jumps straight to the page without a scroll animation.
            pager.setCurrentItem(page, false);
            for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Only the fragment whose simple name is PreferenceFragment plus page+1 belongs to
                // this page; page 0 matches PreferenceFragment1.
                if (!fragment.getClass().getSimpleName().equals("PreferenceFragment" + (page + 1))) {
                    continue;
                }
                androidx.preference.PreferenceFragmentCompat list = (androidx.preference.PreferenceFragmentCompat) fragment;
                // Waits at most 500 rounds of a 10 ms sleep plus a main-looper idle for the list
                // to become visible, letting results posted back to the main thread be handled.
                for (int i = 0; i < 500 && list.getListView().getVisibility() != android.view.View.VISIBLE; i++) {
                    android.os.SystemClock.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The first preference of the screen is taken as the group holding the rows, and
                // each row's title and summary are appended.
                androidx.preference.PreferenceGroup rows = (androidx.preference.PreferenceGroup) list.getPreferenceScreen().getPreference(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < rows.getPreferenceCount(); i++) {
                    sb.append(" | ").append(rows.getPreference(i).getTitle()).append(' ').append(rows.getPreference(i).getSummary());
                }
                say("battery usage " + names[page] + ":" + (sb.length() == 0 ? " (no snapshots, empty)" : sb));
                // Keeps page 0's fragment for the click below, which relies on page 0 having
                // matched.
                today = page == 0 ? list : today;
            }
            // A screenshot is taken for every page, whether or not a fragment matched.
            say("  " + savePng(activity.getWindow().getDecorView(), "battery-usage-" + names[page]));
        }
        androidx.preference.PreferenceGroup todayRows = (androidx.preference.PreferenceGroup) today.getPreferenceScreen().getPreference(0);
        // Clicking today's first row is expected to start the detail activity; the shadow records
        // that intent instead of launching it.
        todayRows.getPreference(0).performClick();
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        // The detail activity is built from the recorded intent, so it receives the same extras
        // the click put in.
        android.app.Activity detail = org.robolectric.Robolectric
                .buildActivity(com.coloros.powermanager.fuelgaue.PowerControlActivity.class, detailIntent).setup().get();
        say("battery detail of \"" + detailIntent.getStringExtra("title") + "\": "
                + ((android.widget.TextView) detail.findViewById(com.coloros.oppoguardelf.R.id.power_detail_power)).getText()
                + ", " + ((android.widget.TextView) detail.findViewById(com.coloros.oppoguardelf.R.id.power_detail_times)).getText());
        say("  " + savePng(detail.getWindow().getDecorView(), "battery-detail"));
    }


    /** Smart doze; the ROM-update and notification providers are other apps' stand-ins. */
    private static void smartDoze(Application app) {
        // Scans every service start recorded since boot; |= keeps the flag true once
        // SmartDozeService is seen, and intents without a component are skipped.
        boolean smartDozeAsked = false;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            smartDozeAsked |= started.getComponent() != null && started.getComponent().getClassName()
                    .equals(com.coloros.powermanager.smartdoze.SmartDozeService.class.getName());
        }
        say("smart doze: boot start asked for SmartDozeService: " + smartDozeAsked);
        java.io.File smartDozeDir = new java.io.File(com.coloros.oppoguardelf.OppoGuardElfConstants.XMLPATH);
        java.io.File smartDozeMade = null;
        // Walks up from XMLPATH to the highest ancestor that does not exist yet. It stays null
        // when XMLPATH already exists, which turns off the directory cleanup at the end.
        for (java.io.File dir = smartDozeDir; dir != null && !dir.exists(); dir = dir.getParentFile()) {
            smartDozeMade = dir;
        }
        org.robolectric.Robolectric.setupContentProvider(com.nearme.romupdate.provider.RomUpdateProvider.class,
                com.nearme.romupdate.provider.RomUpdateProvider.AUTHORITY);
        org.robolectric.Robolectric.setupContentProvider(com.coloros.atom.AtomDbProvider.class,
                com.coloros.atom.AtomDbProvider.AUTHORITY);
        // The same ContentValues is reused; the second pair of puts overwrites both keys, so the
        // second insert carries the config row rather than the switch row.
        android.content.ContentValues rus = new android.content.ContentValues();
        rus.put("filtername", "guardelf_smart_doze_support");
        rus.put("xml", "<filter-conf><guardelf_smart_doze_support>true</guardelf_smart_doze_support></filter-conf>");
        app.getContentResolver().insert(com.nearme.romupdate.provider.RomUpdateProvider.CONTENT_URI, rus);
        rus.put("filtername", "guardelf_smart_doze_config");
        rus.put("xml", "<filter-conf><SmartDozeNotificationClickRatio>0.3</SmartDozeNotificationClickRatio></filter-conf>");
        app.getContentResolver().insert(com.nearme.romupdate.provider.RomUpdateProvider.CONTENT_URI, rus);
        // 120 rows spaced 4 hours apart cover 480 hours, exactly 20 days, so the last row lands 4
        // hours before now.
        long smartDozeStart = System.currentTimeMillis() - 20 * 86400000L;
        for (int i = 0; i < 120; i++) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("currentMs", smartDozeStart + i * 4 * 3600000L);
            // Even i is chat and odd i is news; clicks fall only on multiples of 4, all even, so
            // chat has 30 clicks in 60 rows (0.5) and news 0 in 60, on either side of the 0.3
            // ratio sent above.
            row.put("reason", i % 2 == 0 ? "com.example.chat" : "com.example.news");
            row.put("action", i % 4 == 0 ? "click" : "post");
            app.getContentResolver().insert(com.coloros.atom.AtomDbProvider.NOTIFICATION_URI, row);
        }
        // create then startCommand with flags 0 and start id 1.
        org.robolectric.android.controller.ServiceController<com.coloros.powermanager.smartdoze.SmartDozeService>
                smartDoze = org.robolectric.Robolectric.buildService(
                        com.coloros.powermanager.smartdoze.SmartDozeService.class).create().startCommand(0, 1);
        com.coloros.powermanager.smartdoze.TrainController train =
                com.coloros.powermanager.smartdoze.TrainController.getInstance(smartDoze.get());
        // Loopers named SMARTDOZE_THREAD_NAME are idled so their queued work runs before config
        // and training results are read.
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if (com.coloros.powermanager.smartdoze.SmartDozeConfig.SMARTDOZE_THREAD_NAME.equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        com.coloros.powermanager.smartdoze.SmartDozeConfig smartDozeConfig =
                com.coloros.powermanager.smartdoze.SmartDozeConfig.getInstance();
        // Reads mNotificationMinClickRatio directly and checks whether CONFIG_FILE exists on disk.
        say("smart doze: service created, RUS switch open="
                + com.coloros.powermanager.smartdoze.rus.RomUpdateHelper.getInstance(app).isMainSwitchOpen()
                + ", click ratio from RUS=" + smartDozeConfig.mNotificationMinClickRatio + " written to "
                + com.coloros.powermanager.smartdoze.SmartDozeConfig.CONFIG_FILE + " ("
                + new java.io.File(com.coloros.powermanager.smartdoze.SmartDozeConfig.CONFIG_FILE).exists() + ")");
        say("smart doze: trained on 120 notifications, important apps="
                + train.getWhiteListManager().getImportantWhiteList());
        // Screen off, 20 minutes of main-looper time so delayed messages fire, then screen on, in
        // that order.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(20));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Prints the last recorded event; at least one event must exist by now, or get(size - 1)
        // throws.
        say("smart doze: screen off 20 minutes then on, uploaded "
                + com.oppo.statistics.NearMeStatistics.EVENTS.get(com.oppo.statistics.NearMeStatistics.EVENTS.size() - 1));
        smartDoze.destroy();
        new java.io.File(com.coloros.powermanager.smartdoze.SmartDozeConfig.CONFIG_FILE).delete();
        // Deletes from XMLPATH upward and stops after the topmost directory this run found
        // missing; File.delete simply returns false for a non-empty directory.
        for (java.io.File dir = smartDozeDir; smartDozeMade != null && dir != null; dir = dir.getParentFile()) {
            dir.delete();
            if (dir.equals(smartDozeMade)) {
                break;
            }
        }
    }

    /** EAP crash and ANR collection, frame-rate jank detection. */
    private static void performance(Application app) {
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Waits up to 10 s for the thread named update_eap_moa_config so its work ends
                // before the config file is checked.
                if ("update_eap_moa_config".equals(thread.getName())) {
                    thread.join(10000);
                }
            }
            say("EAP config at boot: " + new java.io.File(
                    com.coloros.performance.utils.EapConfigManager.EAP_CONFIG_FULL_FILE_NAME).exists());
            // FrameCollectService is created and started before the error broadcast is sent.
            org.robolectric.Robolectric.buildService(
                    com.coloros.performance.service.FrameCollectService.class).create().startCommand(0, 1);
            // The crash broadcast carries the package, process, type, exception class, message and
            // stack trace as extras.
            app.sendBroadcast(new Intent("oppo.intent.action.EAP_APP_ERROR")
                    .putExtra("packageName", "com.example.app").putExtra("processName", "com.example.app")
                    .putExtra("eventType", "crash").putExtra("subtype", "java_crash")
                    .putExtra("className", "java.lang.IllegalStateException").putExtra("message", "start run")
                    .putExtra("stackTrace", "java.lang.IllegalStateException: start run\n\tat com.example.App.run(App.java:1)"));
            // Three passes over the main, frameThread and profileThread loopers, so work one
            // looper posts to another during a pass is run in a later pass.
            for (int i = 0; i < 3; i++) {
                for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
                    String thread = looper.getThread().getName();
                    if (looper == Looper.getMainLooper() || "frameThread".equals(thread)
                            || "profileThread".equals(thread)) {
                        shadowOf(looper).idle();
                    }
                }
            }
            // Holds the list's monitor while iterating and prints only events whose text contains
            // /performance_.
            synchronized (com.oppo.statistics.NearMeStatistics.EVENTS) {
                for (String event : com.oppo.statistics.NearMeStatistics.EVENTS) {
                    if (event.contains("/performance_")) {
                        say("EAP recorded: " + event);
                    }
                }
            }
            // A SurfaceFlinger object fixed at 60 frames per second is registered under the name
            // SurfaceFlinger through the shadow named in @Config.
            com.android.surfaceflinger.SurfaceFlinger flinger = new com.android.surfaceflinger.SurfaceFlinger();
            flinger.setFrameRate(60);
            android.os.ServiceManager.addService("SurfaceFlinger", flinger);
            // The property names the package treated as being in front, matching the
            // EXTRA_PACKAGE_NAME passed to the service.
            android.os.SystemProperties.set("debug.surface.package.name", "com.example.game");
            org.robolectric.Robolectric.buildService(com.coloros.performance.service.FpsDetectionService.class,
                    new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, "com.example.game")).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            // A real 2.5 s sleep, because idling the main looper alone does not drive the
            // service's sampling of the frame counter.
            Thread.sleep(2500);
            say("FpsDetectionService measuring com.example.game: frame counter asked " + flinger.getQueries() + " times");
            java.io.File config = new java.io.File(
                    com.coloros.performance.utils.EapConfigManager.EAP_CONFIG_FULL_FILE_NAME);
            config.delete();
            // Removes parent directories while each delete succeeds, stopping at the first
            // non-empty one or at a one-character path such as the root.
            for (java.io.File dir = config.getParentFile(); dir.getPath().length() > 1 && dir.delete(); ) {
                dir = dir.getParentFile();
            }
        } catch (InterruptedException e) {
            // An interrupt during a join or sleep is wrapped so the run fails rather than
            // continuing.
            throw new RuntimeException(e);
        }
    }

    /** Draws the view into a bitmap and saves it as target/<name>.png. */
    static String savePng(android.view.View view, String name) {
        // Runs pending main-looper work first so layout and drawing reflect the latest state.
        shadowOf(Looper.getMainLooper()).idle();
        // Each side is at least 1 px because createBitmap rejects zero width or height, e.g. for a
        // view that was never laid out.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(view.getWidth(), 1),
                Math.max(view.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory; when target does not exist the stream
        // throws FileNotFoundException, which is reported as the message returned below.
        java.io.File file = new java.io.File("target", name + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            return "PNG not saved: " + e;
        }
        return "saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
    }

    /**
     * Every line gets the "[start]" prefix so the run's output can be picked out of the test log.
     */
    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
