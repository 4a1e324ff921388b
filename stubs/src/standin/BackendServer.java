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
import java.nio.file.Files;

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

    /** Push server stand-in. */
    static class PushHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Sign-in server stand-in. */
    static class SignInHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Purchase sync stand-in. */
    static class PurchaseSyncHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        BackendServer server = new BackendServer(dataDir, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("Backend stand-in: http://127.0.0.1:" + server.getPort() + "/ serving " + dataDir);
    }
}
