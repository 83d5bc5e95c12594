/*
 * Connects a GoogleRestrictionController and a GoogleNetworkReceiver to system events in one start
 * call. It notes boot completion on the controller, then registers two receivers and a content
 * observer that forward events to them.
 */
package com.coloros.powermanager.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.coloros.powermanager.fuelgaue.GoogleNetworkReceiver;
import com.coloros.util.OppoLog;

/**
 * Sets the Google network restriction and the GMS network countdown going at boot, and tells them
 * of each connectivity change, each package added and each change of the ROM-update list.
 */
public class GoogleRestrictionStarter {
    private static final String TAG = "GoogleRestrictionStarter";
    private static final Uri ROM_UPDATE_URI = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");

    public static void start(Context context) {
        // Everything is registered on the application context and nothing here unregisters it.
        // Each call to start adds another full set of listeners.
        final Context appContext = context.getApplicationContext();
        final GoogleRestrictionController controller = GoogleRestrictionController.getInstance(appContext);
        // The countdown and the ROM-update observer both run on this main-looper handler.
        Handler handler = new Handler(Looper.getMainLooper());
        // Boot is noted before any listener exists, so the controller sees it before any other
        // event.
        controller.noteBootComplete();
        final GoogleNetworkReceiver countdown = new GoogleNetworkReceiver(appContext, handler);
        OppoLog.d(TAG, "started");

        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The controller hears of each connectivity change before the countdown does.
                controller.noteConnectionChange();
                countdown.handleConnectionChange(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The data URI has the form package:name, and its scheme-specific part is the
                // package name.
                controller.notePackageChange(intent.getData().getSchemeSpecificPart());
            }
        }, packageFilter);

        // true also fires for URIs below update_list.
        appContext.getContentResolver().registerContentObserver(ROM_UPDATE_URI, true,
                new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        controller.noteGoogleRestrictlistChange();
                    }
                });
    }
}
