/*
 * Decides whether the device can reach a remote check server, using cheap local signals first and
 * an HTTP probe only when they do not settle the answer. checkGoogleNetwork is the main entry
 * point. It looks at the mobile connection, the subscriber ID prefix, the VPN state of each user
 * and two MCC system properties, and may fall back to isGoogleNetworkOKByPing. The connectivity,
 * telephony and VPN service handles sit in static fields. They are fetched lazily on first use and
 * then shared by every later call.
 */
package com.coloros.powermanager.google;

import android.content.Context;
import android.content.pm.UserInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IVpnManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.net.LegacyVpnInfo;
import com.android.internal.net.VpnConfig;
import com.coloros.oppoguardelf.R;
import com.coloros.util.OppoLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class NetworkDetector {

    private static final String TAG = "NetworkDetector";
    /**
     * Applied separately as the connect timeout and the read timeout, so a probe can wait up to
     * this long for connecting and again for reading.
     */
    private static final int SOCKET_TIMEOUT_MS = 2000;
    /**
     * Return codes of isInChinaArea; MCC_INVALID means neither mcc property is set.
     */
    private static final int MCC_CHINA = 1;
    private static final int MCC_EXP = 0;
    private static final int MCC_INVALID = -1;
    private static final int HTTP_RESPONSE_CODE_200 = 200;

    /**
     * Cached on first use from whichever Context arrives first, then reused by every later call,
     * including those made with other contexts.
     */
    private static ConnectivityManager sConnManager;
    private static TelephonyManager sTelephonyManager;
    private static IVpnManager sVpnManager;
    /**
     * Holds the latest probe connection so the finally block of isGoogleNetworkOKByPing can
     * disconnect it.
     */
    private static HttpURLConnection sNetworkOKByURIConnection;

    public enum DetectorResult {
        RESULT_MOBILE_UNKNOWN,
        RESULT_MOBILE_SUCCESS,
        RESULT_WIFI_SUCCESS,
        RESULT_FAIL,
        RESULT_RECHECK,
    };

    /**
     * True only when an active network exists and reports connected; when there is no active
     * network the result is false.
     */
    public static boolean isPhoneNetworkOK(Context context) {
        if (sConnManager == null) {
            sConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = sConnManager.getActiveNetworkInfo();
        boolean isConnected = (networkInfo != null && networkInfo.isConnected());
        Log.d(TAG, "connected = " + isConnected);
        return isConnected;
    }

    /**
     * Sends a GET to the check address (the string google_check_server_host). An answer of 200
     * gives RESULT_WIFI_SUCCESS or RESULT_MOBILE_SUCCESS as isWifiEnabled says, no answer within
     * SOCKET_TIMEOUT_MS gives RESULT_RECHECK, and anything else RESULT_FAIL.
     */
    private static DetectorResult isGoogleNetworkOKByPing(Context context, boolean isWifiEnabled) {
        DetectorResult nextStep = DetectorResult.RESULT_FAIL;
        if (isWifiEnabled) {
            // On Wi-Fi the DHCP gateway and the device's own address are written to the log before
            // probing.
            gatewayIp(context);
            getIpAddress(context);
        }
        try {
            sNetworkOKByURIConnection = (HttpURLConnection) new URL(
                    context.getString(R.string.google_check_server_host)).openConnection();
            // Without these timeouts a silent host would block the caller, and RESULT_RECHECK
            // could never be produced.
            sNetworkOKByURIConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
            sNetworkOKByURIConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
            if (sNetworkOKByURIConnection.getResponseCode() == HTTP_RESPONSE_CODE_200) {
                // The body is read only for the log; getStringFromInputStream closes the stream
                // afterwards.
                Log.d(TAG, "probe answer = " + getStringFromInputStream(sNetworkOKByURIConnection.getInputStream()));
                nextStep = isWifiEnabled ? DetectorResult.RESULT_WIFI_SUCCESS : DetectorResult.RESULT_MOBILE_SUCCESS;
            }
        } catch (SocketTimeoutException e) {
            // This handler must come before the IOException one because SocketTimeoutException is
            // a subclass of it; a timed-out connect or read asks for a retry instead of failing.
            nextStep = DetectorResult.RESULT_RECHECK;
        } catch (IOException e) {
            Log.d(TAG, "probe failed " + e);
        } finally {
            if (sNetworkOKByURIConnection != null) {
                // Runs on success, timeout and error alike, so the connection is released on every
                // path.
                sNetworkOKByURIConnection.disconnect();
            }
        }
        return nextStep;
    }

    /**
     * Uses two properties, mcc_change and mcc_change2. Both empty gives MCC_INVALID. Either one
     * equal to "460" gives MCC_CHINA. Otherwise the result is MCC_EXP: for example, mcc "123" with
     * mcc2 "" gives MCC_EXP, and mcc "" with mcc2 "460" gives MCC_CHINA.
     */
    private static int isInChinaArea() {
        String mcc = SystemProperties.get("android.telephony.mcc_change", "");
        String mcc2 = SystemProperties.get("android.telephony.mcc_change2", "");
        if (("".equals(mcc)) && ("".equals(mcc2))) {
            return MCC_INVALID;
        } else if (mcc.equals("460") || mcc2.equals("460")) {
            return MCC_CHINA;
        } else {
            return MCC_EXP;
        }
    }

    /**
     * Returns "" when the Wi-Fi service has no DHCP info; otherwise it returns the gateway in
     * dotted form and also logs it.
     */
    private static String gatewayIp(Context context) {
        WifiManager localWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo localDhcpInfo = localWifiManager.getDhcpInfo();
        String gatewayString = "";
        if (localDhcpInfo == null) {
            return gatewayString;
        }
        gatewayString = long2ip(localDhcpInfo.gateway);
        Log.d(TAG, "gatewayIpS = " + gatewayString);
        return gatewayString;
    }

    private static String getIpAddress(Context context) {
        WifiManager localWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo localDhcpInfo = localWifiManager.getDhcpInfo();
        String ipAddressString = "";
        if (localDhcpInfo == null) {
            return ipAddressString;
        }
        ipAddressString = long2ip(localDhcpInfo.ipAddress);
        Log.d(TAG, "ipAddressS = " + ipAddressString);
        return ipAddressString;
    }

    /**
     * Decodes the stream as UTF-8 line by line and joins the lines into one string. An empty
     * stream gives "".
     */
    private static String getStringFromInputStream(InputStream in) throws IOException {

        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            BufferedInputStream bis = new BufferedInputStream(in);
            bis = new BufferedInputStream(bis);
            reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"));

            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                // A newline follows every line, so the result ends with "\n" even if the source
                // text does not.
                buffer.append("\n");
            }
        } catch (IOException e) {
            // A read error is printed and the text read so far is returned; the finally block
            // still closes the stream.
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return buffer.toString();
    }

    private static String long2ip(long ip) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((int) (ip & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));

        return sb.toString();
    }

    /**
     * The decision runs as follows. On mobile, a missing subscriber ID or one without a "460"
     * prefix succeeds at once. With that prefix, an active VPN of any user also succeeds. Failing
     * that, the MCC area decides, and an unset area triggers the probe. Off mobile, only a known
     * non-"460" area skips the probe.
     */
    public static DetectorResult checkGoogleNetwork(Context context) {
        if (sConnManager == null) {
            sConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo mobileInfo = sConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mobileState = (mobileInfo != null) ? mobileInfo.getState() : null;
        // Only the TYPE_MOBILE network counts here. Missing info or any state other than CONNECTED
        // sends the call down the Wi-Fi branch.
        boolean isMobileNetworkConnected = (mobileState != null && mobileState == NetworkInfo.State.CONNECTED);
        OppoLog.d(TAG, "isMobile = " + isMobileNetworkConnected);

        if (isMobileNetworkConnected) {
            if (sTelephonyManager == null) {
                sTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            String subscriberId = sTelephonyManager.getSubscriberId();
            int mccResult = 0;
            OppoLog.d(TAG, " imsi = " + subscriberId);
            // mccResult 1 means "no 460 prefix" and leads straight to RESULT_MOBILE_SUCCESS at the
            // else branch below.
            if ((subscriberId == null) || !subscriberId.startsWith("460")) {
                mccResult = 1;
            }

            if (mccResult == 0) {
                UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                if (sVpnManager == null) {
                    sVpnManager = IVpnManager.Stub
                            .asInterface(ServiceManager.getService(Context.VPN_MANAGEMENT_SERVICE));
                }
                try {
                    // A non-legacy VPN config, or a legacy VPN whose state is connected, returns
                    // RESULT_MOBILE_SUCCESS for the first user that has one. A legacy VPN that is
                    // not connected moves on to the next user. A RemoteException ends the scan and
                    // falls through to the area check.
                    for (UserInfo user : userManager.getUsers()) {
                        VpnConfig vpnConfig = sVpnManager.getVpnConfig(user.id);
                        OppoLog.d(TAG, "user " + user.id + " has vpn " + (vpnConfig != null));
                        if (vpnConfig != null) {
                            if (vpnConfig.legacy) {
                                LegacyVpnInfo legacyVpnInfo = sVpnManager.getLegacyVpnInfo(user.id);
                                if ((legacyVpnInfo != null) && (legacyVpnInfo.state == LegacyVpnInfo.STATE_CONNECTED)) {
                                    return DetectorResult.RESULT_MOBILE_SUCCESS;
                                }
                            } else {
                                return DetectorResult.RESULT_MOBILE_SUCCESS;
                            }
                        }
                    }
                } catch (RemoteException e) {
                    //ignore
                }

                // An unset area runs the probe as mobile, a non-"460" area succeeds and a "460"
                // area fails, with no probe in the last two cases.
                int area = isInChinaArea();
                OppoLog.d(TAG, "mobile got area result " + area);
                if (area == MCC_INVALID) {
                    return isGoogleNetworkOKByPing(context, false);
                } else if (area == MCC_EXP) {
                    return DetectorResult.RESULT_MOBILE_SUCCESS;
                } else {
                    return DetectorResult.RESULT_FAIL;
                }
            } else {
                return DetectorResult.RESULT_MOBILE_SUCCESS;
            }
        } else {
            // Both an unset area and a "460" area run the probe with isWifiEnabled true, so the
            // result can only be RESULT_WIFI_SUCCESS, RESULT_RECHECK or RESULT_FAIL.
            int area = isInChinaArea();
            if (area == MCC_EXP) {
                OppoLog.d(TAG, "wifi got right area result ");
                return DetectorResult.RESULT_WIFI_SUCCESS;
            } else {
                return isGoogleNetworkOKByPing(context, true);
            }
        }
    }
}
