/*
 * Decides whether a set of Google service packages should be cut off from all networks, and
 * applies that decision as per-uid network policies. The public note* methods only post messages
 * to a dedicated handler thread. There, a phone connectivity check leads, when a package from the
 * restriction list is installed, to a Google reachability check of up to three attempts. Each
 * outcome goes to maybeInformListeners, which sets policies through changeGmsControlState,
 * broadcasts any change and mirrors it into a secure setting. After construction, the check
 * states, package lists and enable flag change only on that handler thread; on devices with the
 * oppo.version.exp feature no thread is started and every note* call returns at once.
 */
package com.coloros.powermanager.google;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.OppoNetworkingControlManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.coloros.powermanager.data.SmartModeSharepref;
import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleRestrictionController {
    private static final String TAG = "GoogleController";
    private static final int MSG_CHECK_NETWORK_FOR_PHONE = 2;
    private static final int MSG_CHECK_NETWORK_FOR_GOOGLE = 3;
    private static final int MSG_CHECK_GOOGLE_PACKAGE = 4;
    private static final int MSG_GOOGLE_RESTRICT_LIST_CHANGED = 5;
    private static final int MSG_INIT = 1;
    /**
     * Counts detector calls, not retries: attempts carry 1, 2 and 3 in arg1, and the third
     * RESULT_RECHECK gives up, so a persistent recheck costs about 30 seconds.
     */
    private static final int MAX_CHECK_COUNT_FOR_GOOGLE = 3;
    /**
     * Global setting; the value 1 means the user chose the Google network state, so policies are
     * left alone while broadcasts still go out.
     */
    private static final String SETTINGS_ALLOW_GMS_NETWORK="oppo_comm_simsettings_gms_network_control";
    /**
     * Sentinel returned by getUidFromPackageName when the package cannot be resolved; callers skip
     * such packages.
     */
    private static final int INVALID_UID = -10000;

    /** No network restriction. */
    private static final int POLICY_NONE = 0x0;
    /** Reject mobile data, allow wifi. */
    private static final int POLICY_REJECT_MOBILEDATA_AllOW_WIFI = 0x1;
    /** Allow mobile data, reject wifi. */
    private static final int POLICY_AllOW_MOBILEDATA_REJECT_WIFI = 0x2;
    /** Reject all networks. */
    private static final int POLICY_REJECT_ALL = 0x4;

    private static GoogleRestrictionController sInstance = null;

    private Context mContext;
    /**
     * Last decided restriction state; maybeInformListeners compares against it to detect changes
     * and writes it to google_restric_info.
     */
    private boolean mGoolgeAppRestricted = false;
    /**
     * Both states go back to UNKNOWN at each phone check; MSG_CHECK_GOOGLE_PACKAGE reads them to
     * pick which check to start.
     */
    private NetworkState mGoogleNetworkState = NetworkState.UNKNOWN;
    private NetworkState mPhoneNetworkState = NetworkState.UNKNOWN;
    private boolean mIsExpVersion = false;
    private Handler mHandler;

    /**
     * Starts at RESULT_MOBILE_UNKNOWN, so the first different detector result notifies the mobile
     * callbacks.
     */
    private NetworkDetector.DetectorResult mLastGoogleDetectorResult = NetworkDetector.DetectorResult.RESULT_MOBILE_UNKNOWN;
    private OppoNetworkingControlManager mOppoNetworkingControlManager = null;


    private RUSHelper mRUSHelper = null;
    /**
     * Packages whose presence triggers the checks; also sent in the broadcast's restrict_list
     * extra.
     */
    private ArrayList<String> mGoogleRestrictList = null;
    /**
     * Target set for network policy; the base list is rebuilt from it.
     */
    private ArrayList<String> mGoogleNetRestrictList = null;
    /**
     * Packages currently under policy; the constructor replaces these initial entries with the
     * list stored in shared preferences, and changeGmsControlState persists it.
     */
    private static ArrayList<String> mGoogleBaseRestrictList = new ArrayList<String>() {{
        add("com.google.android.gms");
        add("com.google.android.configupdater");
        add("com.android.vending");
    }};
    /**
     * Packages dropped from the policy set whose policy still must be reset to none;
     * changeGmsControlState empties it.
     */
    private static ArrayList<String> mGoogleDelRestrictList = new ArrayList<String>() {{

    }};
    /**
     * Loaded from RUS config; while false, the three check messages do nothing.
     */
    private boolean GOOGLE_RESTRICTION_ENABLE = true;

    private ArrayList<GoogleMobileStatusCallback> mGoogleMobileNetworkCallbacks = new
            ArrayList<GoogleMobileStatusCallback>();

    /**
     * Called on the handler thread with true only when the detector result is
     * RESULT_MOBILE_SUCCESS.
     */
    public interface GoogleMobileStatusCallback {
        void onMobileStatusChange(boolean isAvailable);
    }

    private enum NetworkState {

        UNKNOWN,

        AVAILABLE,

        UNAVAILABLE,
    }

    /**
     * The context from the first call is kept; later contexts are ignored.
     */
    public static GoogleRestrictionController getInstance(Context context) {
        synchronized (GoogleRestrictionController.class) {
            if (sInstance == null) {
                sInstance = new GoogleRestrictionController(context);
            }
            return sInstance;

        }
    }

    private GoogleRestrictionController(Context context) {
        mContext = context;

        mOppoNetworkingControlManager = OppoNetworkingControlManager.getOppoNetworkingControlManager();
        mGoogleBaseRestrictList  = SmartModeSharepref.getGoogleRestrictList(context);

        mIsExpVersion = context.getPackageManager().hasSystemFeature(
                "oppo.version.exp");
        // mHandler stays null here, which is why every note* method must return early on this
        // build.
        if (mIsExpVersion) {
            return;
        }

        // Reset to unrestricted until maybeInformListeners writes a new state.
        Settings.Secure.putInt(mContext.getContentResolver(), "google_restric_info", 0);
        HandlerThread thread = new HandlerThread("google_check");
        thread.start();
        mHandler = new GoogleHandler(thread.getLooper());
        // Queued before any note* message can be, so the lists are loaded before any check runs on
        // this looper.
        mHandler.sendEmptyMessage(MSG_INIT);
    }

    public void registerGoogleMobileNetworkListener(GoogleMobileStatusCallback callback) {
        synchronized (mGoogleMobileNetworkCallbacks) {
            mGoogleMobileNetworkCallbacks.add(callback);
        }
    }
    public void unRegisterGoogleMobileNetworkListener(GoogleMobileStatusCallback callback) {
        synchronized (mGoogleMobileNetworkCallbacks) {
            mGoogleMobileNetworkCallbacks.remove(callback);
        }
    }

    public void noteBootComplete() {
        if (mIsExpVersion) {
            return;
        }

        OppoLog.d("GoogleController", "noteBootComplete");
        // Flag 1 makes maybeInformListeners reapply policies even when the restriction state is
        // unchanged.
        startPhoneNetworkCheckMessage(5 * 1000, 1);

    }

    public void noteConnectionChange() {
        if (mIsExpVersion) {
            return;
        }

        OppoLog.d("GoogleController", "noteConnectionChange");
        startPhoneNetworkCheckMessage(5 * 1000, 0);
    }

    public void notePackageChange(String pkg) {
        if (mIsExpVersion) {
            return;
        }

        OppoLog.d("GoogleController", "notePackageChange pkg " + pkg);
        // Only the most recent pending package is checked; an earlier queued package message is
        // dropped.
        mHandler.removeMessages(MSG_CHECK_GOOGLE_PACKAGE);
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_CHECK_GOOGLE_PACKAGE;
        Bundle bundle = new Bundle();
        bundle.putString("package", pkg);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

    }

    public void noteGoogleRestrictlistChange() {
        if (mIsExpVersion) {
            return;
        }
        OppoLog.d("GoogleController", "noteGoogleRestrictlistChange");
        mHandler.removeMessages(MSG_GOOGLE_RESTRICT_LIST_CHANGED);
        mHandler.sendEmptyMessage(MSG_GOOGLE_RESTRICT_LIST_CHANGED);
    }

    private void resetNetworkState() {
        mPhoneNetworkState = NetworkState.UNKNOWN;
        mGoogleNetworkState = NetworkState.UNKNOWN;
    }

    /**
     * Cancels pending checks, including a running retry chain, so each phone check starts from
     * scratch.
     */
    private void resetAllState() {
        mPhoneNetworkState = NetworkState.UNKNOWN;
        mGoogleNetworkState = NetworkState.UNKNOWN;

        mHandler.removeMessages(MSG_CHECK_NETWORK_FOR_PHONE);
        mHandler.removeMessages(MSG_CHECK_GOOGLE_PACKAGE);
        mHandler.removeMessages(MSG_CHECK_NETWORK_FOR_GOOGLE);
    }

    /**
     * The flag travels in arg1 here and in arg2 of the Google check, until it reaches
     * maybeInformListeners.
     */
    private void startPhoneNetworkCheckMessage(long delay, int isBootComplete) {
        mHandler.removeMessages(MSG_CHECK_NETWORK_FOR_PHONE);
        mHandler.removeMessages(MSG_CHECK_GOOGLE_PACKAGE);
        mHandler.removeMessages(MSG_CHECK_NETWORK_FOR_GOOGLE);

        Message msg = mHandler.obtainMessage();
        msg.what = MSG_CHECK_NETWORK_FOR_PHONE;
        msg.arg1 = isBootComplete;
        mHandler.sendMessageDelayed(msg, delay);
    }

    private void startGoogleNetworkCheckMessage(int isBootComplete) {
        mHandler.removeMessages(MSG_CHECK_NETWORK_FOR_GOOGLE);

        Message msg = mHandler.obtainMessage();
        msg.what = MSG_CHECK_NETWORK_FOR_GOOGLE;
        // Attempt number, starting at 1 and compared against MAX_CHECK_COUNT_FOR_GOOGLE.
        msg.arg1 = 1;
        msg.arg2 = isBootComplete;
        mHandler.sendMessage(msg);
    }

    /**
     * Returns false when the restriction list is not loaded yet; otherwise true on the first
     * installed package found in it.
     */
    private boolean hasGoogleApplication(Context context) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (null != mGoogleRestrictList && mGoogleRestrictList.contains(packageInfo.packageName)) {
                OppoLog.d(TAG, "hasGoogleApplication true");
                return true;
            }
        }

        OppoLog.d(TAG, "hasGoogleApplication false");
        return false;
    }



    private class GoogleHandler extends Handler {
        public GoogleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    mRUSHelper = RUSHelper.getInstance(mContext);
                    mGoogleRestrictList = mRUSHelper.getArrayConfig("google_restriction_list");
                    mGoogleNetRestrictList = mRUSHelper.getArrayConfig("google_network_restriction_list");
                    try {
                        // Any exception keeps the current value, true by default.
                        GOOGLE_RESTRICTION_ENABLE = Boolean.valueOf(mRUSHelper.getItemConfig("google_restriction_enable","true")).booleanValue();
                    }catch (Exception e) {
                    }
                    OppoLog.d(TAG, "GOOGLE_RESTRICTION_ENABLE="+GOOGLE_RESTRICTION_ENABLE);
          if (mGoogleNetRestrictList != null) {
            for(String packageName : mGoogleNetRestrictList){
              OppoLog.d(TAG, "mGoogleNetRestrictList,packageName=" + packageName);
            }
          }

                    // Example: base [gms, configupdater, vending] and net [gms, vending] put
                    // configupdater on the delete list and leave the base as [gms, vending]. If
                    // the base is empty, only the addAll below runs.
                    if (GOOGLE_RESTRICTION_ENABLE) {
            // base packages missing from the network list are moved to mGoogleDelRestrictList
            if (!mGoogleBaseRestrictList.isEmpty() && mGoogleNetRestrictList != null) {
              for(String packageName : mGoogleBaseRestrictList){
                if (!mGoogleNetRestrictList.contains(packageName)) {
                  mGoogleDelRestrictList.add(packageName);
                }
              }
              mGoogleBaseRestrictList.clear();
            }
            // the base list takes over the network list
            if (mGoogleBaseRestrictList != null && mGoogleNetRestrictList != null) {
              mGoogleBaseRestrictList.addAll(mGoogleNetRestrictList);
            }
          }
                    else {
            // lift the restriction on the base packages unless the user set it
            int isUserSet = Settings.Global.getInt(mContext.getContentResolver(), SETTINGS_ALLOW_GMS_NETWORK ,0);
            // Runs before the base list is replaced, so policies are lifted on the packages held
            // until now.
            if (isUserSet != 1){
              changeGmsControlState(false);
            }
            // replace the base list with mGoogleNetRestrictList
            if (mGoogleBaseRestrictList != null) {
              mGoogleBaseRestrictList.clear();
              if (mGoogleNetRestrictList != null) {
                mGoogleBaseRestrictList.addAll(mGoogleNetRestrictList);
              }
            }
          }

                    break;
                case MSG_CHECK_NETWORK_FOR_PHONE:
                    if (GOOGLE_RESTRICTION_ENABLE) {
                        int isBootComplete = msg.arg1;
                        resetAllState();

                        // With no phone network but a Google package installed,
                        // maybeInformListeners is told to restrict; with no Google package, it is
                        // told not to.
                        mPhoneNetworkState = NetworkDetector
                                .isPhoneNetworkOK(mContext) ? NetworkState.AVAILABLE
                                : NetworkState.UNAVAILABLE;
                        boolean hasGoogle = hasGoogleApplication(mContext);
                        OppoLog.d(TAG, "check phone network, mPhoneNetworkState = "
                                + mPhoneNetworkState);
                        if (mPhoneNetworkState == NetworkState.AVAILABLE
                                && hasGoogle) {
                            startGoogleNetworkCheckMessage(isBootComplete);
                        } else {
                            maybeInformListeners(hasGoogle, false, isBootComplete);
                        }
                    }
                    break;
                case MSG_CHECK_GOOGLE_PACKAGE:
                    if (GOOGLE_RESTRICTION_ENABLE) {
                        String packageName = msg.getData().getString("package");
                        if (null == mGoogleRestrictList
                                || !mGoogleRestrictList.contains(packageName)) {
                            // Leaves handleMessage, with the same effect as break.
                            return;
                        }

                        OppoLog.d(TAG, "google package check, mPhoneNetworkState = "
                                + mPhoneNetworkState + ", mGoogleNetworkState = "
                                + mGoogleNetworkState);
                        // No phone result since the last reset starts a phone check at once; a
                        // known Google result or no phone network needs no new check.
                        if (mPhoneNetworkState == NetworkState.UNKNOWN) {
                            startPhoneNetworkCheckMessage(0, 0);
                        } else if (mPhoneNetworkState == NetworkState.AVAILABLE
                                && mGoogleNetworkState == NetworkState.UNKNOWN) {
                            startGoogleNetworkCheckMessage(0);
                        }
                    }
                    break;
                case MSG_CHECK_NETWORK_FOR_GOOGLE:
                    if (GOOGLE_RESTRICTION_ENABLE) {
                        int checkNum = msg.arg1;
                        int isBootComplete = msg.arg2;
                        OppoLog.d(TAG, "Google Network check, checkNum = " + checkNum);
                        NetworkDetector.DetectorResult networkAvailable = NetworkDetector
                                .checkGoogleNetwork(mContext);
                        // Success turns restriction off, failure turns it on, and any other result
                        // besides RESULT_RECHECK leaves the state and listeners untouched.
                        if (networkAvailable == NetworkDetector.DetectorResult.RESULT_MOBILE_SUCCESS
                                || networkAvailable == NetworkDetector.DetectorResult.RESULT_WIFI_SUCCESS) {
                            OppoLog.d(TAG, "isGoogleNetwork OK");
                            mGoogleNetworkState = NetworkState.AVAILABLE;
                            maybeInformListeners(false, false, isBootComplete);
                        } else if (networkAvailable == NetworkDetector.DetectorResult.RESULT_FAIL) {
                            OppoLog.d(TAG, "isGoogleNetwork not OK");
                            mGoogleNetworkState = NetworkState.UNAVAILABLE;
                            maybeInformListeners(true, false, isBootComplete);
                        } else if (networkAvailable == NetworkDetector.DetectorResult.RESULT_RECHECK) {
                            // Trace: attempt 1 rechecks and posts attempt 2 after 15 seconds, then
                            // attempt 3; on attempt 3, 3 < 3 fails, so the network counts as
                            // unavailable and restriction is applied.
                            if (checkNum < MAX_CHECK_COUNT_FOR_GOOGLE) {
                                OppoLog.d(TAG, "isGoogleNetwork not OK");
                                Message msgCheck = obtainMessage();
                                msgCheck.what = MSG_CHECK_NETWORK_FOR_GOOGLE;
                                msgCheck.arg1 = checkNum + 1;
                                msgCheck.arg2 = isBootComplete;
                                sendMessageDelayed(msgCheck, 15 * 1000);
                            } else {
                                OppoLog.d(TAG, "isGoogleNetwork not OK");
                                mGoogleNetworkState = NetworkState.UNAVAILABLE;
                                maybeInformListeners(true, false, isBootComplete);
                            }
                        }

                        // inform the listeners when the detector result changes
                        if (mLastGoogleDetectorResult != networkAvailable) {
                            // Checked after every attempt, including ones that will be retried.
                            mLastGoogleDetectorResult = networkAvailable;
                            synchronized (mGoogleMobileNetworkCallbacks) {
                                // Iterating a copy lets a callback unregister itself without
                                // disturbing the loop; the lock stays held while callbacks run.
                                Iterator<GoogleMobileStatusCallback> iterator = new ArrayList<GoogleMobileStatusCallback>(mGoogleMobileNetworkCallbacks).iterator();
                                while(iterator.hasNext()) {
                                    GoogleMobileStatusCallback callback = iterator.next();
                                    callback.onMobileStatusChange(networkAvailable == NetworkDetector.DetectorResult.RESULT_MOBILE_SUCCESS);
                                }

                            }

                        }
                    }
                    break;
                case MSG_GOOGLE_RESTRICT_LIST_CHANGED:

                    // Reloads the config before the flag and lists are read again.
                    mRUSHelper.updateRusConfig(mContext);

          boolean enable = true;
          try {
            enable = Boolean.valueOf(mRUSHelper.getItemConfig("google_restriction_enable", "true")).booleanValue();

            // the lists are only reloaded when the enable flag could be read
            try{
                        // The restriction list is refilled in place, while the network list is
                        // cleared and then replaced by the newly returned list.
                        mGoogleRestrictList.clear();
                        mGoogleRestrictList.addAll(mRUSHelper.getArrayConfig("google_restriction_list"));
                        mGoogleNetRestrictList.clear();
                        mGoogleNetRestrictList = mRUSHelper.getArrayConfig("google_network_restriction_list");
            } catch (Exception e) {
            }
          } catch (Exception e) {
          }

                    // When the flag is unchanged, or newly off, the list change is applied at
                    // once; when it is newly on, a fresh phone check decides.
                    if (GOOGLE_RESTRICTION_ENABLE != enable) {
                        GOOGLE_RESTRICTION_ENABLE = enable;
                        if (enable) {
                            // obtainMessage leaves arg1 at 0, so this check counts as a non-boot
                            // check.
                            Message msgCheck = obtainMessage();
                            msgCheck.what = MSG_CHECK_NETWORK_FOR_PHONE;
                            sendMessage(msgCheck);
                        } else {
                            boolean hasGoogle = hasGoogleApplication(mContext);
                            // The flag is false here, so the first argument is false and
                            // restriction is lifted unless the user set it.
                            maybeInformListeners(GOOGLE_RESTRICTION_ENABLE && mGoolgeAppRestricted && hasGoogle, true, 0);
                        }
                    } else {
                        boolean hasGoogle = hasGoogleApplication(mContext);
                        // changeList true rebuilds the base list from the reloaded network list
                        // and applies policies to it.
                        maybeInformListeners(GOOGLE_RESTRICTION_ENABLE && mGoolgeAppRestricted && hasGoogle, true, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Any uid lookup failure is logged and reported as INVALID_UID.
     */
    private static int getUidFromPackageName(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
    int result = INVALID_UID;
        try {
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(pkgName,
                PackageManager.GET_DISABLED_COMPONENTS).applicationInfo;
      result = applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }
        OppoLog.d(TAG, "getUidFromPackageName::uid: " + result);
        return result;
    }

    /**
     * prohibit true sets POLICY_REJECT_ALL on every resolvable base package, false sets
     * POLICY_NONE. The delete list is always reset to none, and nothing happens without the
     * control manager.
     */
    private void changeGmsControlState(boolean prohibit) {
        OppoLog.d(TAG, "changeGmsControlState"+prohibit);
    int packageUid;

        if (mOppoNetworkingControlManager != null) {
            if (!mGoogleBaseRestrictList.isEmpty()) {
        if(prohibit){
          for (String packageName: mGoogleBaseRestrictList){
            packageUid = getUidFromPackageName(mContext, packageName);
            if (packageUid != INVALID_UID) {
              OppoLog.d(TAG, "GMS_BASE_PACKAGE_NAME,packageUid=" + packageUid);
              mOppoNetworkingControlManager.setUidPolicy(packageUid, POLICY_REJECT_ALL);
            }
          }
        }else{
          for (String packageName: mGoogleBaseRestrictList){
            packageUid = getUidFromPackageName(mContext, packageName);
            if (packageUid != INVALID_UID) {
              OppoLog.d(TAG, "GMS_BASE_PACKAGE_NAME,packageUid=" + packageUid);
              mOppoNetworkingControlManager.setUidPolicy(packageUid, POLICY_NONE);
            }
          }
        }
            } else {
                OppoLog.d(TAG, "mGoogleBaseRestrictList is Empty");
            }
            //save the new list
            SmartModeSharepref.insertXML(mContext ,"google_app_restrictlist" , mGoogleBaseRestrictList);
      // Packages that no longer resolve are skipped but still dropped when the list is cleared.
      if (!mGoogleDelRestrictList.isEmpty()) {
        for (String packageName: mGoogleDelRestrictList){
          packageUid = getUidFromPackageName(mContext, packageName);
          if (packageUid != INVALID_UID) {
            OppoLog.d(TAG, "GMS_DEL_PACKAGE_NAME,packageUid=" + packageUid);
            mOppoNetworkingControlManager.setUidPolicy(packageUid, POLICY_NONE);
          }
        }
        mGoogleDelRestrictList.clear();
      } else {
        OppoLog.d(TAG, "mGoogleDelRestrictList is Empty");
      }

        } else {
            OppoLog.d(TAG, "mOppoNetworkingControlManager is null");
        }
    }

    /**
     * isGoogleApp true asks for restriction; changeList marks a config list change; isBootComplete
     * is 1 after boot, otherwise 0.
     */
    private void maybeInformListeners(boolean isGoogleApp, boolean changeList, int isBootComplete) {
        OppoLog.d(TAG, "maybeInformListeners");

        Intent intent = new Intent("oppo.intent.action.google_restrict_change");

        boolean hasChange = false;
        int isUserSet = Settings.Global.getInt(
                mContext.getContentResolver(), SETTINGS_ALLOW_GMS_NETWORK, 0);
        OppoLog.d(TAG, "isUserSet1= " + isUserSet);
        // A list change always broadcasts, even when the restriction state is unchanged.
        if (changeList) {
            hasChange = true;
            intent.putExtra("restrict_list_change", changeList);
      // base packages missing from mGoogleNetRestrictList are moved to the delete list
        if (mGoogleBaseRestrictList != null && mGoogleNetRestrictList!= null) {
          for(String packageName : mGoogleBaseRestrictList){
            if (!mGoogleNetRestrictList.contains(packageName)) {
              mGoogleDelRestrictList.add(packageName);
            }
          }
          //clear base list
          mGoogleBaseRestrictList.clear();
        }
        // the base list takes over mGoogleNetRestrictList
        if (mGoogleBaseRestrictList != null && mGoogleNetRestrictList != null) {
          mGoogleBaseRestrictList.addAll(mGoogleNetRestrictList);
        }
            // Policies follow the rebuilt base list; a removed package gets POLICY_NONE through
            // the delete list.
            if (isUserSet != 1){
                changeGmsControlState(isGoogleApp);
            }
        }

        OppoLog.d(TAG, "isBootComplete= " + isBootComplete);
        if (isUserSet != 1){ //user not set
            // At boot the policies are reapplied even when the state is unchanged; this can repeat
            // the call made above for a list change.
            if (isBootComplete == 1) { //policies are applied again after boot complete
                changeGmsControlState(isGoogleApp);
            } else if (isBootComplete == 0) {
                // Compared before mGoolgeAppRestricted is updated below, so this sees the previous
                // state.
                if(mGoolgeAppRestricted != isGoogleApp) {//restriction state changed
                    changeGmsControlState(isGoogleApp);
                }
            }
        }

        // Example: previously false, a failed Google check passes true with boot 0, so REJECT_ALL
        // was applied above, the flag becomes true and a broadcast follows.
        if (mGoolgeAppRestricted != isGoogleApp) {// isGoogleApp changed
            mGoolgeAppRestricted = isGoogleApp;
            intent.putExtra("restrict_enable", isGoogleApp);
            hasChange = true;
        }

        // Without a state or list change there is no broadcast, although boot may still have
        // reapplied policies.
        if (!hasChange) {
            OppoLog.d(
                    TAG,
                    "send broadcast for google check failed, restricted = "
                            + isGoogleApp + ", listChange = " + changeList);
            return;
        }

        OppoLog.d(
                TAG,
                "send broadcast for google check success, restricted = "
                        + isGoogleApp + ", listChange = " + changeList);
        // A null list is sent as an empty one, so receivers always get the extra.
        ArrayList<String> list = mGoogleRestrictList;
        if (null == list) {
            list = new ArrayList<String>();
        }
        intent.putStringArrayListExtra("restrict_list", list);
        mContext.sendBroadcast(intent, "oppo.permission.OPPO_COMPONENT_SAFE");
    // Written only after a broadcast, so it holds the last broadcast state.
    Settings.Secure.putInt(mContext.getContentResolver(),"google_restric_info",mGoolgeAppRestricted ? 1 : 0);
    }
}
