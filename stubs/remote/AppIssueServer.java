/*
 * Stand-in for the maker's app-issue / app-update server (not part of this app): a small JDK
 * HttpServer on 127.0.0.1. It serves GET /security/app-issue and /security/app-update, checks the
 * request's sign header the way the app builds it (md5 of oak, secret, t, path, query and the
 * length of those) and answers from the data put into it: app-issue gives the package's issue
 * list, app-update the package's newest version; an unknown package gets {"match":"0"}.
 * Runs and tests start it on PORT, where the string resources app_issue_server_host and
 * app_update_server_host point.
 */
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AppIssueServer {
    public static final int PORT = 18653;
    public static final String PATH_APP_ISSUE = "/security/app-issue";
    public static final String PATH_APP_UPDATE = "/security/app-update";
    private static final String OAK = "YOUR_OAK";
    private static final String SECRET = "YOUR_SECRET";

    private final Map<String, String> mAnswers = new HashMap<>();
    private HttpServer mServer;

    /** Sets the answer for a package on PATH_APP_ISSUE or PATH_APP_UPDATE. */
    public synchronized void put(String path, String pkg, String json) {
        mAnswers.put(path + "/" + pkg, json);
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PATH_APP_ISSUE, this::handle);
        mServer.createContext(PATH_APP_UPDATE, this::handle);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String t = exchange.getRequestHeaders().getFirst("t");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        String oak = exchange.getRequestHeaders().getFirst("oak");
        StringBuilder sb = new StringBuilder();
        sb.append(oak).append(OAK.equals(oak) ? SECRET : "").append(t).append(path).append(query);
        sb.append(sb.length());
        String body;
        int status;
        if (!"GET".equals(exchange.getRequestMethod()) || t == null || sign == null
                || !sign.equals(md5(sb.toString()))) {
            status = 403;
            body = "{\"error\":\"bad sign\"}";
        } else {
            String pkg = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("pkg=")) {
                    pkg = pair.substring(4);
                }
            }
            synchronized (this) {
                body = mAnswers.get(path + "/" + pkg);
            }
            status = 200;
            if (body == null) {
                body = "{\"match\":\"0\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** Runs the server alone: java remote.AppIssueServer [port]. */
    public static void main(String[] args) throws IOException {
        new AppIssueServer().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}
