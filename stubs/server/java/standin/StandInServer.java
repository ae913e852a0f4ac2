// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: one HTTPS server on 127.0.0.1:443 that routes each request by path to its handler.
//
// Its key and certificate, stubs/server/keystore.p12 (also the JVM's trust store), were made with
// (run in stubs/server):
//   keytool -genkeypair -keystore keystore.p12 -storetype PKCS12 -storepass stand-in -keypass stand-in
//     -alias stand-in -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stand-in"
//     -ext "SAN=dns:garlania.myshopify.com,dns:backend.garlania.example,dns:scripts.shop-backend.example,dns:cdn.shop.example,dns:localhost,ip:127.0.0.1"
// Clients run with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/server/keystore.p12
// -Djavax.net.ssl.trustStorePassword=stand-in.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start()} (tests; idempotent across class loaders) or {@link #main} (blocks).
 * The stubs folder is the system property standin.dir, else the folder of jdk.net.hosts.file, else
 * ./stubs. Routes: /api/&lt;version&gt;/graphql the Storefront API ({@link Storefront}); add more in
 * {@link #routes}, which every class loader runs, so the running server always has them all.
 */
public final class StandInServer {
    private StandInServer() {}

    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final String STARTED = "standin.started";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Serves one request routed to it. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** A request: host without port, path, decoded query parameters, headers, body text. */
    public record Request(String method, String host, String path, Map<String, String> query, Headers headers, String body) {
        public String header(String name) { return headers.getFirst(name); }
    }

    public record Reply(int status, String contentType, byte[] body) {
        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return json(status, Map.of("errors", List.of(Map.of("message", message))));
        }
    }

    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();

    /** Routes requests whose path (or host + path, when prefix does not start with /) starts with prefix. */
    public static void route(String prefix, Handler handler) { ROUTES.put(prefix, handler); }

    private static void routes(Path stubs) throws IOException {
        Path data = stubs.resolve("server/data");
        route("/api/", new Storefront(data));
        ShopServices.register(data, (Storefront) ROUTES.get("/api/"));
        AppBackEnd.routes(data);
        Account.routes(data, (Storefront) ROUTES.get("/api/"));
        Orders.routes(data, (Storefront) ROUTES.get("/api/"));
        Checkouts.routes(data, (Storefront) ROUTES.get("/api/"));
        CdnImages.routes();
    }

    /** Starts the server once per JVM; later calls, from any class loader, return at once. */
    public static synchronized void start() {
        synchronized (System.getProperties()) { // the same lock object in every class loader
            if (System.getProperty(STARTED) != null) return;
            int port = Integer.getInteger("standin.port", 443);
            try {
                Path stubs = stubsDir();
                routes(stubs);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext(stubs.resolve("server/keystore.p12"))));
                server.setExecutor(Executors.newFixedThreadPool(4, r -> daemon(r, "stand-in server")));
                server.createContext("/", StandInServer::dispatch);
                // threads inherit daemon status: started from a daemon thread, the server's own
                // dispatcher thread is a daemon too and never keeps the JVM alive
                Thread starter = daemon(server::start, "stand-in start");
                starter.start();
                starter.join();
            } catch (BindException e) {
                if (!String.valueOf(e.getMessage()).contains("in use")) throw new IllegalStateException(e);
                // another class loader's or process's stand-in server holds the port: use it
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.setProperty(STARTED, "127.0.0.1:" + port);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on https://" + System.getProperty(STARTED) + " (stubs: " + stubsDir() + ")");
        Thread.currentThread().join();
    }

    static Path stubsDir() {
        String dir = System.getProperty("standin.dir"), hosts = System.getProperty("jdk.net.hosts.file");
        if (dir != null) return Path.of(dir).toAbsolutePath();
        if (hosts != null) return Path.of(hosts).toAbsolutePath().getParent();
        return Path.of("stubs").toAbsolutePath();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static SSLContext sslContext(Path keystore) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // An engine now runs the TLS classes' one-time set-up with the providers of this moment:
        // Robolectric later puts Conscrypt first, whose EC parameters break the JDK's TLS set-up.
        ctx.createSSLEngine();
        return ctx;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath(), body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Handler handler = null;
            int longest = -1;
            for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
                String key = e.getKey();
                if ((key.startsWith("/") ? path : host + path).startsWith(key) && key.length() > longest) {
                    handler = e.getValue();
                    longest = key.length();
                }
            }
            Reply reply;
            try {
                reply = handler == null ? Reply.error(404, "No stand-in route for " + host + path)
                        : handler.handle(new Request(ex.getRequestMethod(), host, path, query(ex.getRequestURI().getRawQuery()),
                                ex.getRequestHeaders(), body));
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.error(500, e.toString());
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // ---- JSON as plain values: Map, List, String, Long or Double, Boolean, null ----

    static Object parseJson(String text) { return plain(JsonParser.parseString(text)); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readJson(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file)) {
            return (Map<String, Object>) plain(JsonParser.parseReader(r));
        }
    }

    private static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), plain(x.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(plain(x)));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        BigDecimal d = p.getAsBigDecimal();
        try {
            return d.longValueExact();
        } catch (ArithmeticException notWhole) {
            return d.doubleValue();
        }
    }
}
