/*
 * Sets up the phone state that the Google restriction code reads: the active network, the mobile
 * network info, the subscriber id and the installed packages. It also delivers broadcasts with the
 * looper runs they need. reset runs on construction and again from the test's tearDown. Each test
 * therefore starts with no controller, helper or cached manager from a previous test, and with no
 * uid policies. idleGoogle, policy and lastRestrictChange let a test advance the controller's own
 * thread and read what it did.
 */
package com.coloros.powermanager.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.OppoNetworkingControlManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/**
 * Not a test: the phone the Google parts run on (Robolectric's connectivity, telephony, package
 * and settings shadows) and the app's boot start. The parts keep singletons, so each test starts
 * them afresh and leaves none behind.
 */
public class GoogleHost {
    public static final String CONTROL_SETTING = "oppo_comm_simsettings_gms_network_control";
    public static final String ALLOW_SETTING = "oppo_comm_simsettings_allow_gms_network";
    public final Application app = ApplicationProvider.getApplicationContext();

    public GoogleHost() {
        reset();
    }

    /** Stops the parts' singletons, so no later test meets this test's application. */
    public void reset() {
        GoogleRestrictionController old = ReflectionHelpers.getStaticField(GoogleRestrictionController.class, "sInstance");
        // The old controller's handler looper is quit before the singleton is dropped; otherwise
        // that thread would be left behind.
        if (old != null && ReflectionHelpers.getField(old, "mHandler") != null) {
            ((Handler) ReflectionHelpers.getField(old, "mHandler")).getLooper().quit();
        }
        ReflectionHelpers.setStaticField(GoogleRestrictionController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RUSHelper.class, "mInstance", null);
        // NetworkDetector holds these managers statically, and clearing them makes the next check
        // fetch them from the current application. The uid policy map is emptied too, so policy()
        // reads only this test's results.
        for (String name : new String[] {"sConnManager", "sTelephonyManager", "sVpnManager"}) {
            ReflectionHelpers.setStaticField(NetworkDetector.class, name, null);
        }
        ((Map<?, ?>) ReflectionHelpers.getField(OppoNetworkingControlManager.getOppoNetworkingControlManager(),
                "mUidPolicies")).clear();
    }

    /** Network up or down; when up, on mobile data with this subscriber id. */
    public void network(boolean up, String subscriberId) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The mobile info is connected only when up. When down, no active network is set at all,
        // so the device reads as offline.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, up,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
        // Tests vary the subscriber id to move the SIM between the CHINA_SIM prefix and another
        // prefix.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(subscriberId);
    }

    /** On Wi-Fi, with mobile data down. */
    public void wifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The mobile entry is set too, as disconnected, so a mobile state left by an earlier
        // network call does not linger.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    public void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is drained after each broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void boot() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    }

    /** Lets the restriction's own thread run what falls due within the given seconds. */
    public void idleGoogle(int seconds) {
        // Main is drained first so that work posted to the controller's handler arrives. The
        // handler's looper is then advanced by the given simulated seconds, running the tasks due
        // by then. Main is drained again for anything that work posted back. With 0, only what is
        // already due runs.
        Handler handler = ReflectionHelpers.getField(GoogleRestrictionController.getInstance(app), "mHandler");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(handler.getLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public int policy(int uid) {
        return OppoNetworkingControlManager.getOppoNetworkingControlManager().getUidPolicy(uid);
    }

    public Intent lastRestrictChange() {
        Intent last = null;
        // Walks every broadcast sent so far and keeps the last one with this action, so null means
        // none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("oppo.intent.action.google_restrict_change".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
