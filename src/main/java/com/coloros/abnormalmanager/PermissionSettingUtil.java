/*
 * Wraps calls to a permission content provider through its call method. The check methods ask
 * whether a package is protected for a privacy type, and the set methods change protection or a
 * permission state. getPrivacyType maps a permission name to one of the five type strings those
 * calls take. The object is a lazily created singleton from getInstance, and initData must supply
 * a Context before any provider method runs. Each provider method acquires an unstable provider
 * for uri, sends a Bundle keyed by the BUNDLE_ constants, and releases the provider in a finally
 * block, so the release runs even when the call throws.
 */
package com.coloros.abnormalmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Deep Protect handle
 **/
public class PermissionSettingUtil {

    private static final String TAG = "AbnormalAppMonitor_PermissionSettingUtil";

    public static final int PERMISSION_ALLOW = 0;
    public static final int PERMISSION_REJECT = 1;
    public static final int PERMISSION_PROMPT = 2;

    public static final String PROTECTED_TYPE_CALL = "call";
    public static final String PROTECTED_TYPE_CONTACT = "contact";
    public static final String PROTECTED_TYPE_SMS = "sms";
    public static final String PROTECTED_TYPE_CALENDAR = "calendar";
    public static final String PROTECTED_TYPE_LOCATION = "location";

    public static final String BUNDLE_PACKAGE = "packageName";
    public static final String BUNDLE_RESULT = "result";
    public static final String BUNDLE_STATE = "state";
    public static final String BUNDLE_PERMISSION = "permission";
    /**
     * call provider check method
     **/
    public static final String METHOD_CHECK_PROTECTED_STATE = "checkProtectedState";
    /**
     * call provider set method
     **/
    public static final String METHOD_SET_PROTECTED_STATE = "setProtectedState";
    public static final String METHOD_SET_OPPO_PERMISSION = "setOppoPermission";

    public static final String NOTIFY_DEEP_PROTECT_NOTIFICATION =
            "deep_protect_notification";
    public static final String NOTIFY_DEEP_PROTECT_RECENT_TASK =
            "deep_protect_recent_task";
    public static final String NOTIFY_DEEP_PROTECT_CHANGED =
            "deep_protect_changed";

    /**
     * call uri
     **/
    public static final Uri uri = Uri.parse(
            "content://com.coloros.provider.PermissionProvider");
    public static final Uri privacyUri = Uri.parse(
            "content://com.coloros.provider.PermissionProvider/privacy_protect");
    /**
     * Resolves to privacyUri with one more path segment, sms, appended.
     */
    public static final Uri observerUri = Uri.withAppendedPath(privacyUri,
            PROTECTED_TYPE_SMS);

    public static final Uri jiamiUri = Uri.parse(
            "content://com.color.provider.SafeProvider/pp_privacy_protect");
    /**
     * Built by string concatenation, so its last path segment is the value of
     * NOTIFY_DEEP_PROTECT_CHANGED.
     */
    public static final Uri deepUri = Uri.parse(
            "content://com.color.provider.SafeProvider/pp_privacy_protect/"
                    + NOTIFY_DEEP_PROTECT_CHANGED);

    /**
     * Created on the first getInstance call; that method is synchronized so concurrent first calls
     * cannot create two instances.
     */
    private static PermissionSettingUtil sPermissionSettingUtil = null;
    /**
     * Null until initData runs. Each provider method dereferences it outside its try block, so
     * calling one earlier throws NullPointerException to the caller instead of returning false.
     */
    private Context mContext;

    private PermissionSettingUtil() {
    }

    public static synchronized PermissionSettingUtil getInstance() {
        if (sPermissionSettingUtil == null) {
            sPermissionSettingUtil = new PermissionSettingUtil();
        }
        return sPermissionSettingUtil;
    }

    public void initData(Context context) {
        mContext = context;
    }

    /**
     * Runs the same query as getPrivacyProtectApps with the type fixed to PROTECTED_TYPE_CONTACT.
     * A throwing call or a null returned Bundle ends in the catch and gives false, and a Bundle
     * without the result key also gives false through the getBoolean default.
     */
    public boolean checkPrivacyProtect(String packageName) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_PACKAGE, packageName);
        boolean result = false;
        ContentResolver cr = mContext.getContentResolver();
        // An unstable reference means the provider's process dying does not take this process down
        // with it; the matching release below must run on every path.
        IContentProvider provider = cr.acquireUnstableProvider(uri);
        try {
            result = provider.call(mContext.getAttributionSource(), uri.getAuthority(),
                            METHOD_CHECK_PROTECTED_STATE,
                            PROTECTED_TYPE_CONTACT,
                            args).getBoolean(BUNDLE_RESULT, false);
        } catch (Exception e) {
            UtilsLog.e(TAG, "checkPrivacyProtect error.");
        } finally {
            cr.releaseUnstableProvider(provider);
        }
        return result;
    }

    /**
     * query the protected state of a package for a privacy type
     *
     * @param packageName the app's packagename
     * @param type        the privacy type, such as PROTECTED_TYPE_CONTACT
     * @return the provider's result, false on error
     */
    public boolean getPrivacyProtectApps(String packageName, String type) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_PACKAGE, packageName);
        boolean result = false;
        ContentResolver cr = mContext.getContentResolver();
        IContentProvider provider = cr.acquireUnstableProvider(uri);
        try {
            // The type string goes in the call's arg slot and the package goes in extras under
            // BUNDLE_PACKAGE; the answer is read from BUNDLE_RESULT.
            result = provider.call(mContext.getAttributionSource(), uri.getAuthority(),
                            METHOD_CHECK_PROTECTED_STATE, type, args).getBoolean(
                    BUNDLE_RESULT, false);
        } catch (Exception e) {
            UtilsLog.e(TAG, "getPrivacyProtectApps error.");
        } finally {
            cr.releaseUnstableProvider(provider);
        }
        return result;
    }

    /**
     * set the protected state of a package for a privacy type.
     *
     * @param packageName the app's packagename
     * @param type        the privacy type, such as PROTECTED_TYPE_CONTACT
     * @param enable      the state to set
     * @return always false
     */
    public boolean setPrivacyProtect(String packageName, String type, boolean enable) {
        boolean result = false;
        Bundle args = new Bundle();
        args.putString(BUNDLE_PACKAGE, packageName);
        args.putBoolean(BUNDLE_STATE, enable);
        ContentResolver cr = mContext.getContentResolver();
        IContentProvider provider = cr.acquireUnstableProvider(uri);
        try {
            // The provider's reply is written to the debug log and is not otherwise read.
            Object resultObj = provider.call(mContext.getAttributionSource(),
                    uri.getAuthority(), METHOD_SET_PROTECTED_STATE, type, args);
            UtilsLog.d(TAG, "setPackagePermission result " + resultObj);
        } catch (Exception e) {
            UtilsLog.e(TAG, "setPrivacyProtect error.");
        } finally {
            cr.releaseUnstableProvider(provider);
        }
        return result;
    }

    /**
     * Set the state of a privacy permission for a package.
     * @param packageName app package name
     * @param permission app privacy permission
     * @param state permission state
     * @return always false
     */
    public boolean setPackagePermission(String packageName, String permission, int state) {
        boolean result = false;
        Bundle args = new Bundle();
        args.putString(BUNDLE_PACKAGE, packageName);
        args.putString(BUNDLE_PERMISSION, permission);
        args.putInt(BUNDLE_STATE, state);
        ContentResolver cr = mContext.getContentResolver();
        IContentProvider provider = cr.acquireUnstableProvider(uri);
        try {
            // Unlike the other calls, the arg slot is null here; the permission name and the int
            // state travel in extras under BUNDLE_PERMISSION and BUNDLE_STATE.
            Object resultObj = provider.call(mContext.getAttributionSource(),
                    uri.getAuthority(), METHOD_SET_OPPO_PERMISSION, null, args);
            UtilsLog.d(TAG, "setPackagePermission result " + resultObj);
        } catch (Exception e) {
            // Failures here go to the debug level with the exception appended, while the other
            // methods log at error level without it.
            UtilsLog.d(TAG, "setPackagePermission error." + e);
        } finally {
            cr.releaseUnstableProvider(provider);
        }
        return result;
    }

    /**
     * get type permission
     *
     * @param permission type permission
     * @return PROTECTED_TYPE_CALL, PROTECTED_TYPE_CONTACT, PROTECTED_TYPE_SMS,
     *         PROTECTED_TYPE_CALENDAR, PROTECTED_TYPE_LOCATION or null
     */
    public String getPrivacyType(String permission) {

        if (!TextUtils.isEmpty(permission)) {
            String permissionLowercase = permission.toLowerCase(Locale.US);
            // Checks run in this order and the first substring hit wins. For example,
            // android.permission.READ_CALL_LOG lowercases to android.permission.read_call_log,
            // which contains call, so call is returned. android.permission.ACCESS_FINE_LOCATION
            // matches only the last check and gives location. A name that matches none of the
            // checks, or a null or empty name, gives null.
            if (permissionLowercase.contains(PROTECTED_TYPE_CALL)) {
                return PROTECTED_TYPE_CALL;
            }

            if (permissionLowercase.contains(PROTECTED_TYPE_CONTACT)) {
                return PROTECTED_TYPE_CONTACT;
            }

            if (permissionLowercase.contains(PROTECTED_TYPE_SMS)) {
                return PROTECTED_TYPE_SMS;
            }

            if (permissionLowercase.contains(PROTECTED_TYPE_CALENDAR)) {
                return PROTECTED_TYPE_CALENDAR;
            }

            if (permissionLowercase.contains(PROTECTED_TYPE_LOCATION)) {
                return PROTECTED_TYPE_LOCATION;
            }
        }
        return null;
    }
}
