/*
 * Checks, through GoogleHost, when the restriction sets uid policy 4 on Google packages and when
 * it puts 0 back. It also checks what the restriction reports in the change broadcast and in the
 * secure google_restric_info setting. setUp gives each test a RomUpdateProvider, the mcc property
 * 460, and mobile data with CHINA_SIM, whose id starts with that same 460. Tests then change the
 * network, the subscriber id, the list in the provider, a user setting or system features.
 * tearDown resets the host so the controller's thread and singletons do not reach the next test.
 */
package com.coloros.powermanager.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.util.Utils;
import com.nearme.romupdate.provider.RomUpdateProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;

/** The Google network restriction, driven from the app's boot start. */
@RunWith(RobolectricTestRunner.class)
public class GoogleRestrictionControllerTest {
    private static final String CHINA_SIM = "460001234567890";
    private static final int GMS_UID = 10100;
    private static final int VENDING_UID = 10101;
    private GoogleHost mHost;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mHost = new GoogleHost();
        mResolver = mHost.app.getContentResolver();
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        SystemProperties.set("android.telephony.mcc_change", "460");
        mHost.network(true, CHINA_SIM);
    }

    @After
    public void tearDown() {
        mHost.reset();
    }

    private void bootRestricted() {
        mHost.install("com.google.android.gms", GMS_UID);
        mHost.install("com.android.vending", VENDING_UID);
        mHost.boot();
        mHost.idleGoogle(5);
    }

    @Test
    public void googleAppOnChinaMobileWithoutVpnIsRestrictedUntilGoogleAnswers() {
        // Booting with no Google package installed sends no change broadcast. The package is then
        // added and announced, and the restriction follows without a second boot.
        mHost.boot();
        mHost.idleGoogle(5);
        assertNull(mHost.lastRestrictChange());

        mHost.install("com.google.android.gms", GMS_UID);
        mHost.send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.gms")));
        mHost.idleGoogle(0);
        assertEquals(4, mHost.policy(GMS_UID));
        Intent change = mHost.lastRestrictChange();
        assertTrue(change.getBooleanExtra("restrict_enable", false));
        assertTrue(change.getStringArrayListExtra("restrict_list").contains("com.google.android.gms"));
        assertEquals(1, Settings.Secure.getInt(mResolver, "google_restric_info", -1));

        // This subscriber id has a different prefix from CHINA_SIM. The connectivity broadcast
        // makes the controller look again and put the policy back to 0.
        mHost.network(true, "310260000000000");
        mHost.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.idleGoogle(5);
        assertEquals(0, mHost.policy(GMS_UID));
        assertFalse(mHost.lastRestrictChange().getBooleanExtra("restrict_enable", true));
        assertEquals(0, Settings.Secure.getInt(mResolver, "google_restric_info", -1));
    }

    @Test
    public void googleAppOnChinaWifiFollowsTheCheckAddress() throws Exception {
        int[] answer = {500};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                new URL(mHost.app.getString(R.string.google_check_server_host)).getPort()), 0);
        server.createContext("/", exchange -> {
            if (answer[0] != 0) { // 0: the check address never answers
                exchange.sendResponseHeaders(answer[0], -1);
                exchange.close();
            }
        });
        server.start();
        try {
            mHost.wifi();
            bootRestricted();
            // With status 500, the Wi-Fi check leaves GMS restricted; with 200 below, GMS is
            // freed.
            assertEquals(4, mHost.policy(GMS_UID));

            answer[0] = 200;
            mHost.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            mHost.idleGoogle(5);
            assertEquals(0, mHost.policy(GMS_UID));

            // With no answer, the check hangs. After 5 s the policy is still 0, and only within
            // the following 30 s does it become 4.
            answer[0] = 0;
            mHost.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            mHost.idleGoogle(5);
            assertEquals(0, mHost.policy(GMS_UID));
            mHost.idleGoogle(30);
            assertEquals(4, mHost.policy(GMS_UID));
        } finally {
            // stop(0) frees the port at once, even after a failed assert.
            server.stop(0);
        }
    }

    @Test
    public void listChangeFreesDroppedPackagesAndBroadcasts() {
        bootRestricted();
        assertEquals(4, mHost.policy(VENDING_UID));

        ContentValues row = new ContentValues();
        row.put("filtername", "sys_guardelf_google_restriction_list");
        row.put("xml", "<config><array name=\"google_network_restriction_list\">"
                + "<value>com.google.android.gms</value></array></config>");
        mResolver.insert(RomUpdateProvider.CONTENT_URI, row);
        // The inserted row lists only GMS. After the controller's thread runs, vending, which is
        // no longer listed, gets 0, while GMS keeps 4.
        mHost.idleGoogle(0);

        assertEquals(4, mHost.policy(GMS_UID));
        assertEquals(0, mHost.policy(VENDING_UID));
        assertTrue(mHost.lastRestrictChange().getBooleanExtra("restrict_list_change", false));
    }

    @Test
    public void deviceWithoutMobileRadioIsCheckedOverWifi() {
        mHost.wifi();
        // A null mobile entry is how a device without a mobile radio looks here.
        shadowOf(mHost.app.getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        SystemProperties.set("android.telephony.mcc_change", "310");
        assertEquals(NetworkDetector.DetectorResult.RESULT_WIFI_SUCCESS, NetworkDetector.checkGoogleNetwork(mHost.app));
    }

    @Test
    public void userSetControlLeavesPoliciesButStillReports() {
        // With the control setting at 1, the policies stay at 0, yet the info setting is still
        // written as 1.
        Settings.Global.putInt(mResolver, GoogleHost.CONTROL_SETTING, 1);
        bootRestricted();
        assertEquals(0, mHost.policy(GMS_UID));
        assertEquals(1, Settings.Secure.getInt(mResolver, "google_restric_info", -1));
    }

    @Test
    public void expBuildDoesNothing() {
        // With these features set, none of the boot, connectivity or package broadcasts, nor two
        // minutes on the main looper, leads to a policy, a broadcast, the info setting (which
        // reads its -1 default) or a delay start time.
        shadowOf(mHost.app.getPackageManager()).setSystemFeature("oppo.version.exp", true);
        shadowOf(mHost.app.getPackageManager()).setSystemFeature("cn.google.services", true);
        Settings.Global.putString(mResolver, Settings.Global.AUTO_TIME, "1");
        mHost.install("com.google.android.gms", GMS_UID);
        mHost.boot();
        mHost.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.gms")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertEquals(0, mHost.policy(GMS_UID));
        assertNull(mHost.lastRestrictChange());
        assertEquals(-1, Settings.Secure.getInt(mResolver, "google_restric_info", -1));
        assertEquals(0, Utils.getGoogleNetworkDelayStartTime(mHost.app));
    }
}
