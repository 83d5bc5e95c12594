/*
 * Looks up a server host string from app resources by flag. It returns an empty string for an
 * unknown flag, or when the lookup throws, in which case the error is only logged.
 */
package com.coloros.abnormalmanager;

import android.content.Context;
import android.content.res.Resources;

import com.coloros.oppoguardelf.R;
import com.coloros.util.OppoLog;

public class UrlUtils {
    /**
     * get the issue server url.
     */
    public static final int URL_APP_ISSUE_SERVER_HOST = 0x01;

    /**
     * get the app update server url.
     */
    public static final int URL_APP_UPDATE_SERVER_HOST = 0x02;
    private static final String TAG = "UrlUtils";

    public static String getServerUrl(Context context, int urlFlag) {
        String url = "";
        try {
            Resources resource = context.getResources();
            // Flags are compared for equality, not as bits, so a combined value such as 0x03
            // matches neither branch and gives an empty string.
            if (urlFlag == URL_APP_ISSUE_SERVER_HOST) {
                url = resource.getString(R.string.app_issue_server_host);
            } else if (urlFlag == URL_APP_UPDATE_SERVER_HOST) {
                url = resource.getString(R.string.app_update_server_host);
            }
        } catch (Exception ex) {
            OppoLog.d(TAG, ex.getMessage());
        }
        return url;
    }
}
