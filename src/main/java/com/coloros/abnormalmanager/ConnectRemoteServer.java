/*
 * Queries a remote HTTP service about an app package, and hands off to a market app through the
 * a_2 library. Callers get the lazily created singleton, whose constructor runs the a_2
 * initialization. getStringForServer builds a pkg/vCode/md5 query, resolves the base URL through
 * UrlUtils and passes both to connServerForResult. That method signs the request with a digest
 * over the credentials, timestamp, path and query, adds device headers, and returns the response
 * body as one string. jumpMartet and isSupportJumpMartet both address the "mk" and "/dtd" values
 * through a_2.
 */
package com.coloros.abnormalmanager;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.cdo.oaps.api.a.a;
import com.cdo.oaps.api.a_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class ConnectRemoteServer {

    private static final String TAG = "AbnormalAppMonitor_ConnectServer";

    /**
     * Action codes accepted by getStringForServer. Each selects the server URL, the signing path
     * and the ch header value, and any other value yields null.
     */
    public static final int TYPE_APP_ISSUE = 1;
    public static final int TYPE_APP_UPDATE = 2;

    /**
     * Connect timeout in milliseconds, handed to setConnectTimeout.
     */
    private static final int TIME_OUT = 3000;
    private static final String SERVER_PATH = "/security/app-issue";
    private static final String APP_ISSUE_CH_VALUE = "2104";
    private static final String OAK = "YOUR_OAK";
    private static final String SECRET = "YOUR_SECRET";

    // jump to marketcenter api info
    private static final String MARKET_KEY = "YOUR_MARKET_KEY";
    private static final String MARKET_SECRET = "YOUR_MARKET_SECRET";
    private static final String ANDROID_ENV = "android";
    private static final String MARKET_TOKEN = "YOUR_MARKET_TOKEN";
    // app update detection
    private static final String APP_UPDATE_SERVER_PATH = "/security/app-update";
    private static final String APP_UPDATE_CH_VALUE = "2105";

    /**
     * Written only inside the synchronized getInstance.
     */
    private static ConnectRemoteServer sConnectRemoteServer;

    /**
     * Private, so an instance is created only by getInstance, and the a_2 initialization below
     * runs only then.
     */
    private ConnectRemoteServer() {
        // init oaps api
        a_2.a(MARKET_KEY, MARKET_SECRET, ANDROID_ENV);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot both construct the instance
     * and initialize a_2 twice.
     */
    public synchronized static ConnectRemoteServer getInstance() {
        if (sConnectRemoteServer == null) {
            sConnectRemoteServer = new ConnectRemoteServer();
        }
        return sConnectRemoteServer;
    }

    /**
     * connect remote server, and get the result.
     */
    public String getStringForServer(Context context, final int action, String pkg, String vCode,
            String md5) {
        // Query string shared by both actions, with values appended as given: pkg com.example and
        // vCode 12 give "pkg=com.example&vCode=12&md5=" followed by the md5 argument.
        StringBuffer sb = new StringBuffer();
        sb.append("pkg=" + pkg);
        sb.append("&vCode=" + vCode);
        sb.append("&md5=" + md5);

        if (TYPE_APP_ISSUE == action) {
            String serverUrl = UrlUtils.getServerUrl(context, TYPE_APP_ISSUE);
            return connServerForResult(serverUrl, sb.toString(), TYPE_APP_ISSUE);
        } else if (TYPE_APP_UPDATE == action) {
            String serverUrl = UrlUtils.getServerUrl(context, TYPE_APP_UPDATE);
            return connServerForResult(serverUrl, sb.toString(), TYPE_APP_UPDATE);
        }
        // An unknown action returns null, whereas connServerForResult returns "" on failure, so
        // callers must handle both.
        return null;
    }

    /**
     * Returns the body of a 200 response, or "" for any other status or any exception; it never
     * throws.
     */
    private String connServerForResult(String url, String para, int type) {
        String value = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + para)
                    .openConnection();
            // The same timestamp feeds the signature input and the t header, so the two always
            // agree.
            String t = String.valueOf(System.currentTimeMillis());

            // The signature input is OAK, SECRET, t, the type's path and the query, in that order,
            // followed by the decimal length of all of that; an 80-character buffer becomes that
            // text plus "80".
            StringBuffer sb = new StringBuffer();
            sb.append(OAK);
            sb.append(SECRET);
            sb.append(t);
            if (TYPE_APP_ISSUE == type) {
                sb.append(SERVER_PATH);
            } else if (TYPE_APP_UPDATE == type) {
                sb.append(APP_UPDATE_SERVER_PATH);
            }
            sb.append(para);
            // sb.length() is evaluated before the append, so the count excludes its own digits.
            sb.append(sb.length());

            // FileUtil.getMd5 turns the assembled string into the value sent as the sign header.
            String sign = FileUtil.getInstance().getMd5(sb.toString());

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIME_OUT);
            conn.setRequestProperty("oak", OAK);
            conn.setRequestProperty("sign", sign);
            conn.setRequestProperty("t", t);
            // ch mirrors the path choice above, so the path used in signing and the ch header
            // always belong to the same type.
            if (TYPE_APP_ISSUE == type) {
                conn.setRequestProperty("ch", APP_ISSUE_CH_VALUE);
            } else if (TYPE_APP_UPDATE == type) {
                conn.setRequestProperty("ch", APP_UPDATE_CH_VALUE);
            }
            // Uri.encode escapes characters such as spaces in the model and version strings before
            // they are placed in headers.
            conn.setRequestProperty("mobile", Uri.encode(Build.MODEL, "UTF-8"));
            conn.setRequestProperty("os", Uri.encode(getColorOsVersion(), "UTF-8"));
            conn.setRequestProperty("androidos",
                    Uri.encode(getAndroidVersion(), "UTF-8"));

            conn.connect();

            // Only status 200 is read; any other code is logged with its message and headers, and
            // value stays "".
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), Charset.forName("UTF-8")));
                StringBuffer buffer = new StringBuffer();
                String line;
                // readLine drops line terminators, so a multi-line body comes back joined into one
                // line.
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
                value = buffer.toString();
                br.close();
            } else {
                UtilsLog.d("status code="
                        + conn.getResponseCode()
                        + " "
                        + conn.getResponseMessage()
                        + ",header:"
                        + conn.getHeaderFields().toString());
            }
            conn.disconnect();
        } catch (MalformedURLException e) {
            UtilsLog.d(TAG, "MalformedURLException error:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            UtilsLog.d(TAG, "IOException error:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            UtilsLog.d(TAG, "other error:" + e.getMessage());
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads a build property and returns "0" when it is unset or when reading it throws.
     */
    public String getColorOsVersion() {
        try {
            return SystemProperties.get("ro.build.version.opporom", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Returns "0" when the release string is null or empty.
     */
    public String getAndroidVersion() {
        try {
            if (!TextUtils.isEmpty(Build.VERSION.RELEASE))
                return Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * jump to marketcenter.
     */
    public void jumpMartet(Context context, String pkg, boolean bShowMoreDownload) {
        // Builds an a_2 request from "oaps", "mk", "/dtd", the package and ANDROID_ENV, with a
        // callback that only logs the response.
        a_2.a apiV2 = a_2.a().a(context)
                .a("oaps").b("mk").c("/dtd")
                .a().e(pkg).d(ANDROID_ENV)
                .a(new a() {
                    @Override
                    public void onResponse(a.a_2 response) {
                        UtilsLog.d(TAG, "response: "
                                + (response == null ? null : Integer.valueOf(response.a())));
                    }
                });
        // Only when bShowMoreDownload is set are a map holding MARKET_TOKEN attached and b()
        // called; the closing c().b() runs on every call.
        if (bShowMoreDownload) {
            Map<String, Object> ext = new HashMap<>();
            ext.put("token", MARKET_TOKEN);
            apiV2.a(ext);
            apiV2.b();
        }
        apiV2.c().b();
    }

    /**
     * Passes the same "mk" and "/dtd" values that jumpMartet uses and returns a_2's answer
     * unchanged.
     */
    public boolean isSupportJumpMartet(Context context) {
        return a_2.a(context, "mk", "/dtd");
    }

}
