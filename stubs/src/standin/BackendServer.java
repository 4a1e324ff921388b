/*
 * Stand-in for the publisher's backend, which can't be had here: serves the files of a data folder
 * (main JSON, covers, issue zips) on 127.0.0.1, plus small stand-ins for the push server, the
 * sign-in server and the purchase sync.
 *
 * Run: java stubs/src/standin/BackendServer.java DATA_DIR PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    private final File mDataDir;
    private final HttpServer mServer;

    public BackendServer(File dataDir, int port) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new FileHandler());
        mServer.createContext("/push", new PushHandler());
        mServer.createContext("/sso", new SignInHandler());
        mServer.createContext("/p2p", new PurchaseSyncHandler());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The files of the data folder, by path. */
    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            File file = new File(mDataDir, exchange.getRequestURI().getPath());
            if (!file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".json") ? "application/json"
                    : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".html") ? "text/html" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Push server stand-in: opcode=register, getpushstate, setpushstateon, setpushstateoff; the
     * push state (on unless set off) is kept per device token.
     */
    static class PushHandler implements HttpHandler {
        private final Map<String, Boolean> mStates = new ConcurrentHashMap<>();

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            String op = q.get("opcode");
            // A missing token becomes the string "null", so all token-less requests share one
            // state.
            String token = String.valueOf(q.get("token"));
            boolean set = "setpushstateon".equals(op) || "setpushstateoff".equals(op);
            if (set) {
                mStates.put(token, op.endsWith("on"));
            }
            boolean ok = set || "register".equals(op) || "getpushstate".equals(op);
            String body = "{\"errorCode\":\"" + (ok ? "OK" : "ERROR") + "\",\"state\":\""
                    + mStates.getOrDefault(token, true) + "\"}";
            send(exchange, 200, "application/json", body.getBytes("UTF-8"));
        }
    }

    /**
     * Sign-in server stand-in: GET /sso/authorize shows a plain sign-in form, whose /sso/login
     * leads to redirect_uri with a code; /sso/token answers an access token; /sso/subscription
     * refuses every subscription.
     */
    static class SignInHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            String redirect = param(exchange.getRequestURI().getRawQuery(), "redirect_uri");
            if (path.equals("/sso/authorize")) {
                String html = "<html><body><h1>Anmelden</h1><form action=\"/sso/login\">"
                        + "<input type=\"hidden\" name=\"redirect_uri\" value=\""
                        + redirect.replace("&", "&amp;").replace("\"", "&quot;") + "\">"
                        + "<p>E-Mail <input name=\"user\"></p>"
                        + "<p>Passwort <input type=\"password\" name=\"password\"></p>"
                        + "<p><input type=\"submit\" value=\"Anmelden\"></p></form></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
            } else if (path.equals("/sso/login")) {
                // Any user and password lead here; the code is random, and /sso/token never checks
                // it.
                exchange.getResponseHeaders().set("Location", redirect + "?code=" + java.util.UUID.randomUUID());
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.equals("/sso/token")) {
                String body = "{\"access_token\":\"" + java.util.UUID.randomUUID() + "\",\"token_type\":\"Bearer\"}";
                send(exchange, 200, "application/json", body.getBytes("UTF-8"));
            } else if (path.equals("/sso/subscription")) {
                send(exchange, 200, "application/json", "{\"valid\":false}".getBytes("UTF-8"));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }

        private static String param(String query, String name) throws IOException {
            for (String kv : query == null ? new String[0] : query.split("&")) {
                if (kv.startsWith(name + "=")) {
                    return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
                }
            }
            return "";
        }
    }

    /** Purchase sync stand-in: takes a bought item (POST, JSON) and answers OK. */
    static class PurchaseSyncHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            boolean post = "POST".equals(exchange.getRequestMethod());
            // The posted body is never read, so any item is accepted.
            send(exchange, post ? 200 : 405, "text/plain", post ? "OK".getBytes("UTF-8") : new byte[0]);
        }
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        BackendServer server = new BackendServer(dataDir, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("Backend stand-in: http://127.0.0.1:" + server.getPort() + "/ serving " + dataDir);
    }
}
