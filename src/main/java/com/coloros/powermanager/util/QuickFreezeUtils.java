/*
 * Reads a cloud-controlled switch by calling a method on a content provider found by authority and
 * taking the first string of the returned list. The type argument selects the list.
 * getAppFrozenWhiteList returns an empty list when the resolver, the client or the reply is
 * missing. Any exception is printed and swallowed, and the client is closed in finally on every
 * path.
 */
package com.coloros.powermanager.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 功能：跟SafeProvider交互查询cloud名单数据
 */

public class QuickFreezeUtils {
    private static final String EXTRA_WHITE_LIST_TYPE = "extra_type";
    private static final String METHOD_GET_WHITE_LIST_APP_FROZEN = "getAppFrozenWhiteList";

    private static final String SAFEPROVIDER = "com.color.provider.SafeProvider";

    private static ArrayList<String> getAppFrozenWhiteList(Context context, String type) {
        ArrayList<String> list = new ArrayList<String>();
        ContentProviderClient cpc = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return list;
            }
            // An unstable client means a crash in the provider's process does not take the calling
            // process down with it.
            cpc = contentResolver.acquireUnstableContentProviderClient(SAFEPROVIDER);
            if (cpc == null) {
                return list;
            }
            Bundle bArg = new Bundle();
            bArg.putString(EXTRA_WHITE_LIST_TYPE, type);
            Bundle reply = cpc.call(METHOD_GET_WHITE_LIST_APP_FROZEN, context.getPackageName(), bArg);
            if (reply == null) {
                return list;
            }
            // This can be null when the reply has no such key, which is why the caller checks for
            // null as well as for emptiness.
            list = reply.getStringArrayList(METHOD_GET_WHITE_LIST_APP_FROZEN);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cpc != null) {
                cpc.close();
            }
        }
        return list;
    }

    public static boolean getCloudAppDisableTotalSwitch(Context context) {
        boolean appSwitch = false;
        ArrayList<String> list = getAppFrozenWhiteList(context, "app_disable_switch");
        if (list != null && list.size() > 0) {
            // Only an exact "1" in the first entry turns the switch on. ["0"], an empty list or
            // null all give false.
            appSwitch = list.get(0).equals("1");
        }
        return appSwitch;
    }

}
