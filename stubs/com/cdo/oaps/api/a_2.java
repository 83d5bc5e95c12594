/*
 * Stand-in for the app store's OAPS SDK: a deep link into the market, built as
 * scheme://host/path?pkg=..&env=.. and started as a VIEW activity. The shrunk names are the ones
 * the app's code calls.
 */
package com.cdo.oaps.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static String sKey;
    private static String sSecret;
    private static String sEnv;

    /** Initialises the SDK with the market key, secret and env. */
    public static void a(String key, String secret, String env) {
        sKey = key;
        sSecret = secret;
        sEnv = env;
    }

    /** Starts a request. */
    public static a a() {
        return new a();
    }

    /** Whether an installed market answers scheme "oaps" with this host and path. */
    public static boolean a(Context context, String host, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("oaps://" + host + path));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** A market request: a(Context) a(scheme) b(host) c(path) a() e(pkg) d(env) a(callback). */
    public static class a {
        private Context mContext;
        private String mScheme;
        private String mHost;
        private String mPath;
        private final Map<String, String> mParams = new HashMap<>();
        private com.cdo.oaps.api.a.a mCallback;
        private boolean mBuilt;

        public a a(Context context) {
            mContext = context;
            return this;
        }

        public a a(String scheme) {
            mScheme = scheme;
            return this;
        }

        public a b(String host) {
            mHost = host;
            return this;
        }

        public a c(String path) {
            mPath = path;
            return this;
        }

        /** Starts the parameters. */
        public a a() {
            mParams.clear();
            return this;
        }

        public a e(String pkg) {
            mParams.put("pkg", pkg);
            return this;
        }

        public a d(String env) {
            mParams.put("env", env);
            return this;
        }

        public a a(com.cdo.oaps.api.a.a callback) {
            mCallback = callback;
            return this;
        }

        public a a(Map<String, Object> ext) {
            for (Map.Entry<String, Object> entry : ext.entrySet()) {
                mParams.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return this;
        }

        /** Builds the request. */
        public a c() {
            mBuilt = true;
            return this;
        }

        /** Sends a built request to the market; before c() it only takes the extras. */
        public a b() {
            if (!mBuilt) {
                return this;
            }
            Uri.Builder builder = new Uri.Builder().scheme(mScheme).authority(mHost).path(mPath);
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            int code = 1;
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, builder.build())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                code = -1;
            }
            if (mCallback != null) {
                mCallback.onResponse(new com.cdo.oaps.api.a.a.a_2(code));
            }
            return this;
        }
    }
}
