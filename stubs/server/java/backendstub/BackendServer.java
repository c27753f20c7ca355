// Stands in for the app's backend server (the web services at https://<host>.example/ws/... and /lib/...):
// an HTTPS server on stub.address:443 that routes by path and answers from BackendState.
package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /** One web service: answers a Map or List (sent as JSON) or a byte[] (sent as a PNG). */
    public interface Endpoint {
        Object answer(Request request) throws Exception;
    }

    /** A request's path and parameters: the query string's, then the JSON body's (which win). */
    public static class Request {
        public final String path;
        public final Map<String, Object> params = new HashMap<>();

        Request(String path, String query, String body) {
            this.path = path;
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            if (body != null && body.trim().startsWith("{")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> json = (Map<String, Object>) Json.parse(body);
                params.putAll(json);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s; // a raw value that is not valid %-encoding, e.g. an e-mail sent unencoded
            }
        }

        /** The parameter as text: "" when absent or null. */
        public String get(String name) {
            Object value = params.get(name);
            return value == null ? "" : String.valueOf(value).trim();
        }
    }

    private static BackendServer instance;

    public final BackendState state;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final HttpsServer server;

    private BackendServer() throws Exception {
        try (InputStream seed = BackendServer.class.getResourceAsStream("/backend-seed.json")) {
            state = new BackendState(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        }
        ContentEndpoints.register(this);
        WashCodeEndpoints.register(this);
        MemberClubEndpoints.register(this);
        ActivationEndpoints.register(this);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the one server of this JVM, or returns it when it already runs. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (Exception e) {
                throw new IllegalStateException("backend stub server did not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stub server on https://" + System.getProperty("stub.address", "127.0.0.1") + ":443/");
        Thread.currentThread().join();
    }

    /** The web service at this path (host ignored), or null. */
    public Endpoint route(String path) {
        return routes.get(path);
    }

    /** Adds or replaces the web service at this path (host ignored). */
    public void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(path, exchange.getRequestURI().getRawQuery(), body);
            Endpoint endpoint = routes.get(path);
            Object answer;
            int status = 200;
            if (endpoint != null) {
                synchronized (state) {
                    answer = endpoint.answer(request);
                }
            } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
                answer = placeholderPng(path);
            } else {
                status = 404;
                answer = error("No web service at " + path);
            }
            byte[] bytes;
            if (answer instanceof byte[]) {
                bytes = (byte[]) answer;
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the answer was already under way
            }
        }
    }

    /** A plain solid square, its colour taken from the path so that different images tell apart. */
    static byte[] placeholderPng(String path) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x406080 + (path.hashCode() & 0x3f3f3f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        return png(image);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** {"error": false} plus the given key/value pairs. */
    public static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", false);
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** {"error": true, "errorMessage": message}. */
    public static Map<String, Object> error(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", true);
        map.put("errorMessage", message);
        return map;
    }
}
