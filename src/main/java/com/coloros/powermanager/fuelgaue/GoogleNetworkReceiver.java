/*
 * Decides when Google services may use the network by changing the global setting
 * oppo_comm_simsettings_allow_gms_network from 0 to 1. The two-argument constructor starts the
 * process only when the feature checks pass and the setting is still 0. Once the network is up and
 * automatic time is on, NetworkHandler waits 60 seconds, records a start time through Utils and
 * sets an exact RTC alarm 30 hours later that targets this receiver, whose onReceive writes 1.
 * Until then, SettingsObserver and handleConnectionChange keep re-queuing that wait, and a report
 * of mobile data use from GoogleRestrictionController writes 1 at once.
 */
package com.coloros.powermanager.fuelgaue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.coloros.powermanager.google.GoogleRestrictionController;
import com.coloros.powermanager.google.NetworkDetector;
import com.coloros.powermanager.util.Utils;
import com.coloros.util.FeatureOption;

/**
 * A broadcast receiver which checks whether allow Google apps using network.
 */
public class GoogleNetworkReceiver extends BroadcastReceiver {
    static final String TAG = "SpecialNetworkReceiver";

    /**
     * common globle var.
     */

    // control flag for whether work.
    private boolean mShouldWork = false;

    // auto time change observer.
    private SettingsObserver mObserver = null;

    // handler
    private Handler mHandler = null;

    // context.
    private Context mContext = null;

    /**
     * 30 * 1000 * 60 * 60 = 108,000,000 ms, i.e. 30 hours from the saved start time to the alarm;
     * the product fits in an int before it is widened to long.
     */
    private static final long GOOGLE_NETWORK_DELAY_TIME = 30 * 1000 * 60 * 60;
    /**
     * 300,000 ms (5 minutes): at construction, an arrival time no further away than this is
     * treated as already reached.
     */
    private static final long GOOGLE_NETWORK_DELAY_FUZZ_TIME = 5 * 1000 * 60;
    /**
     * Each queued save waits 60,000 ms; the observer and handleConnectionChange remove any queued
     * save first, so only the latest trigger's wait counts.
     */
    private static final long GOOGLE_MSG_DELAY_TIME = 60 * 1000;

    /**
     * The only message code NetworkHandler handles; arg1 (0 from the constructor, 1 from the
     * observer, 2 from a connection change) only appears in the log.
     */
    private static final int MSG_SAVE_GOOGLE_NETWORK_START_TIME = 49999;

    /**
     * Leaves mShouldWork false and mHandler and mContext null, so on such an instance only
     * onReceive does any work; handleConnectionChange returns at its first check.
     */
    public GoogleNetworkReceiver() {
        //must hold one zero argument constructor
        Log.d( TAG, "zero argument constructor" );
    }

    public GoogleNetworkReceiver( Context context , Handler handler ) {
        // All three must hold: FeatureOption.issFeatureCnGoogle() is true, isExpRom() is false,
        // and the setting still reads 0, with a missing value counting as 0; once the setting is
        // 1, no countdown work starts.
        mShouldWork = FeatureOption.issFeatureCnGoogle() && !FeatureOption.isExpRom()
                && ( Settings.Global.getInt( context.getContentResolver() ,
                "oppo_comm_simsettings_allow_gms_network" , 0 ) == 0 );
        // Handler messages, and SettingsObserver changes that use this handler, run on the looper
        // of the handler passed in.
        mHandler = new NetworkHandler( handler.getLooper() );
        mContext = context;

        Log.d( TAG , "non zero argument constructor, should work = " + mShouldWork );

        if ( mShouldWork ) {
            long now = System.currentTimeMillis();
            long startTime = Utils.getGoogleNetworkDelayStartTime( context );
            Log.d( TAG , "now is " + now + ", startTime is " + startTime );
            // A saved start time of 0 means the 30-hour countdown has not begun.
            if ( startTime == 0 ) {
                //not started yet.
                //if network is not ok, wait network connection change.
                //if network ok but auto time not set, wait auto time change.
                //if network ok && auto time set, delay and save startTime, and then send delay alarm.
                boolean netConnected = NetworkDetector.isPhoneNetworkOK( context );
                boolean autoTime = isAutoTimeEnabled( context );
                Log.d( TAG , "init, netConnected = " + netConnected + ", autoTime = " + autoTime );
                // Both conditions are ready, so the save is queued now; mObserver stays null, so
                // later connection changes are ignored.
                if ( netConnected && autoTime ) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SAVE_GOOGLE_NETWORK_START_TIME;
                    msg.arg1 = 0;
                    mHandler.sendMessageDelayed( msg , GOOGLE_MSG_DELAY_TIME );
                } else {
                    // A non-null mObserver also tells handleConnectionChange that the receiver is
                    // still waiting for network or automatic time.
                    mObserver = new SettingsObserver( mHandler );
                    context.getContentResolver().registerContentObserver( Settings.Global.getUriFor(
                            Settings.Global.AUTO_TIME ) , false , mObserver );
                }
                // Registered in both waiting branches, so mobile data use can grant access before
                // the countdown ends.
                registerGoogleMobileStatusListener( context );
            } else {
                //have already started.
                //if now not reach max delay time, wait delay alarm.
                //if now is reach max delay time, set interface true.
                long arrivalTime = startTime + GOOGLE_NETWORK_DELAY_TIME;
                // Example: with startTime 1,000,000,000 the arrival is 1,108,000,000; at now
                // 1,107,800,000 the 200,000 ms left is not above 300,000, so the setting is
                // written at once; with more time left, the alarm is set again for the same
                // arrival time.
                if ( ( arrivalTime - now ) > GOOGLE_NETWORK_DELAY_FUZZ_TIME ) {
                    sendGoolgeNetworkAlarm( context , arrivalTime );
                    registerGoogleMobileStatusListener( context );
                } else {
                    Log.d( TAG , "save settings provider by reason 2" );
                    Settings.Global.putInt( context.getContentResolver() ,
                            "oppo_comm_simsettings_allow_gms_network" , 1 );
                }
            }
        }
    }

    private void registerGoogleMobileStatusListener( Context context ) {
        GoogleRestrictionController.getInstance( context ).registerGoogleMobileNetworkListener(
                mGoogleMobileStatusCallback );
    }

    /**
     * Builds an explicit intent to this class with request code 0, so each call yields an
     * equivalent PendingIntent, and a new setExact replaces the earlier alarm rather than adding
     * one; RTC uses wall-clock time and does not wake the device.
     */
    private void sendGoolgeNetworkAlarm( Context context , long arrivalTime ) {
        AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        Intent intent = new Intent( context , GoogleNetworkReceiver.class );
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context , 0 , intent , 0 );
        am.setExact( AlarmManager.RTC , arrivalTime , pendingIntent );
    }

    /**
     * Only the exact string "1" counts as on; a missing setting (null) or any other value gives
     * false.
     */
    private boolean isAutoTimeEnabled( Context context ) {
        String autoTime = Settings.Global.getString( context.getContentResolver() ,
                Settings.Global.AUTO_TIME );

        return ( ( autoTime != null ) && ( autoTime.equals( "1" ) ) );
    }

    /**
     * Acts only while mObserver is registered. It then drops any queued save first, so losing the
     * network cancels a pending save and reconnecting restarts the 60-second wait; nothing is
     * queued if the start time is already set or automatic time is off.
     */
    public void handleConnectionChange( Context context ) {
        if ( mShouldWork ) {
            if ( mObserver == null ) {
                Log.d( TAG , "ignore connection change because null observer!" );
                return;
            }

            mHandler.removeMessages( MSG_SAVE_GOOGLE_NETWORK_START_TIME );

            boolean connected = NetworkDetector.isPhoneNetworkOK( context );
            Log.d( TAG , "handle connection change, network connected : " + connected );
            if ( connected ) {
                long startTime = Utils.getGoogleNetworkDelayStartTime( context );
                boolean autoTime = isAutoTimeEnabled( context );
                Log.d( TAG , "handle connection change startTime = " + startTime + ", autoTime = " +
                        autoTime );
                if ( ( startTime == 0 ) && autoTime ) {
                    //network ok, time ok, waiting for the delay msg.
                    //arg1 is 2.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SAVE_GOOGLE_NETWORK_START_TIME;
                    msg.arg1 = 2;
                    mHandler.sendMessageDelayed( msg , GOOGLE_MSG_DELAY_TIME );
                }
            }
        }
    }

    /**
     * Uses no fields, so it works on an instance made with the zero-argument constructor; it
     * writes 1 only when the setting reads 0 and leaves an existing 1 untouched.
     */
    @Override
    public void onReceive( Context context , Intent intent ) {
        if ( Settings.Global.getInt( context.getContentResolver() ,
                "oppo_comm_simsettings_allow_gms_network" , 0 ) == 0 ) {
            Log.d( TAG , "save settings provider by reason 1" );
            Settings.Global.putInt( context.getContentResolver() ,
                    "oppo_comm_simsettings_allow_gms_network" , 1 );
        }
    }

    private class NetworkHandler extends Handler {
        public NetworkHandler( Looper looper ) {
            super( looper );
        }

        @Override
        public void handleMessage( Message msg ) {
            Log.d( TAG , "handle message what = " + msg.what + " , arg1 = " + msg.arg1 );
            switch ( msg.what ) {
                // Saving the start time makes startTime non-zero, which stops the observer and
                // connection paths from queuing more saves; unregistering mObserver then also
                // makes handleConnectionChange return early.
                case MSG_SAVE_GOOGLE_NETWORK_START_TIME:
                    //save current system time to settings provider.
                    //and send delay message.
                    long systemTime = System.currentTimeMillis();
                    Utils.setGoogleNetworkDelayStartTime( mContext , systemTime );
                    long arrivalTime = systemTime + GOOGLE_NETWORK_DELAY_TIME;
                    sendGoolgeNetworkAlarm( mContext , arrivalTime );
                    if ( mObserver != null ) {
                        mContext.getContentResolver().unregisterContentObserver( mObserver );
                        mObserver = null;
                    }
                    break;
            }
        }
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver( Handler handler ) {
            super( handler );
        }

        @Override
        public void onChange( boolean selfChange ) {
            // Removed before re-checking, so a change that leaves the conditions unmet cancels a
            // save that is already queued.
            mHandler.removeMessages( MSG_SAVE_GOOGLE_NETWORK_START_TIME );

            long startTime = Utils.getGoogleNetworkDelayStartTime( mContext );
            boolean autoTime = isAutoTimeEnabled( mContext );
            boolean networkConnected = NetworkDetector.isPhoneNetworkOK( mContext );

            Log.d( TAG , "handle settings observer change, startTime = " + startTime + ", autoTime" +
                    " = " + autoTime + ", networkConnected = " + networkConnected );

            // Changes that arrive after the countdown has started are ignored.
            if ( startTime == 0 ) {
                if ( autoTime && networkConnected ) {
                    //auto time changed and network is ok.
                    //need to wait for delay message.
                    //arg1 is 1.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SAVE_GOOGLE_NETWORK_START_TIME;
                    msg.arg1 = 1;
                    mHandler.sendMessageDelayed( msg , GOOGLE_MSG_DELAY_TIME );
                }
            }
        }
    }

    /**
     * One-shot guard, so the callback acts only on the first report of mobile use, even if more
     * reports arrive before the unregister takes effect.
     */
    private volatile boolean mHandleGoogleMobileStatus = false;
    private GoogleRestrictionController.GoogleMobileStatusCallback mGoogleMobileStatusCallback =
            new GoogleRestrictionController.GoogleMobileStatusCallback() {
                @Override
                public void onMobileStatusChange( boolean isMobileUsing ) {
                    // Reports of false are ignored, and the listener stays registered until mobile
                    // use is seen; after this, an alarm that is already set still fires, but
                    // onReceive finds 1 and writes nothing.
                    if ( isMobileUsing && !mHandleGoogleMobileStatus ) {
                        mHandleGoogleMobileStatus = true;
                        if ( Settings.Global.getInt( mContext.getContentResolver() ,
                                "oppo_comm_simsettings_allow_gms_network" , 0 ) == 0 ) {
                            Settings.Global.putInt( mContext.getContentResolver() ,
                                    "oppo_comm_simsettings_allow_gms_network" , 1 );
                            if ( mObserver != null ) {
                                mContext.getContentResolver().unregisterContentObserver(
                                        mObserver );
                                mObserver = null;
                            }
                        }
                        GoogleRestrictionController.getInstance( mContext )
                                .unRegisterGoogleMobileNetworkListener(
                                        mGoogleMobileStatusCallback );
                    }
                }
            };
}
