// Stand-in for the app's servers, which cannot be reached here: the app's own backend (AppApi,
// under /api/, with its remote config, images and live viewer counts), the second-screen SDK's config service (with its external-IP lookup), its sync
// relay, its metrics backend, and a DIAL responder for the TV's own identity. Loopback only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One process serving every stand-in: HTTP on the given port, the sync relay on a port of its own
 * (the config names it), and, once started, a DIAL responder.
 */
public final class StandInBackend implements Closeable {

    public static final int DEFAULT_PORT = 8460;

    private final HttpServer http;
    private final SyncRelay relay;
    private final AppApi app = new AppApi();
    private final ViewerCountSocket viewerCounts;
    /** The remote config the app backend hands out. */
    public final Map<String, Object> remoteConfig = new ConcurrentHashMap<>(
            Map.of("minVersionCode", 120, "watchSessionIdEnabled", true, "traceSampleRate", 35));
    private final List<String> metrics = Collections.synchronizedList(new ArrayList<>());
    private DialResponder dial;

    /** The SDK mode the config service hands out. */
    public volatile String mode = "ACTIVE";
    /** Feature flags the config service hands out; unset flags take the SDK's defaults. */
    public final Map<String, Boolean> features = new ConcurrentHashMap<>();
    /** A cloud sync channel id, with {key} placeholders, or null for none. */
    public volatile String syncChannelId;

    private StandInBackend(int port) throws IOException {
        relay = new SyncRelay();
        viewerCounts = new ViewerCountSocket(port == 0 ? 0 : port + 2);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/config/remote", exchange -> respond(exchange, 200, json(remoteConfig)));
        http.createContext("/api/images/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/svg+xml");
            respond(exchange, 200, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"32\" viewBox=\"0 0 64 32\">"
                    + "<rect width=\"64\" height=\"32\" fill=\"#1d428a\"/></svg>");
        });
        http.createContext("/api/", app::handle);
        http.createContext("/belsario/config", exchange -> respond(exchange, 200, config()));
        http.createContext("/belsario/ip", exchange ->
                respond(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress()));
        http.createContext("/belsario/metrics", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                metrics.add(read(exchange.getRequestBody()));
                respond(exchange, 204, "");
            } else {
                respond(exchange, 200, String.join("\n", metrics()));
            }
        });
        http.createContext("/dial/dd.xml", exchange -> {
            DialResponder responder = dial;
            if (responder == null) {
                respond(exchange, 404, "");
                return;
            }
            exchange.getResponseHeaders().add("Application-URL", "http://127.0.0.1:" + httpPort() + "/dial/apps/");
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            respond(exchange, 200, responder.description());
        });
        http.start();
    }

    /** Starts every stand-in; port 0 takes any free port. */
    public static StandInBackend start(int port) throws IOException {
        return new StandInBackend(port);
    }

    public static void main(String[] args) throws Exception {
        StandInBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (args.length > 1) backend.startDialResponder(args[1], "uuid:5e1f5a7e-0d1c-4a6b-9c3e-2f4d6b8a0c1e");
        System.out.println("Stand-in backend on 127.0.0.1:" + backend.httpPort() + ", sync relay on " + backend.relayPort());
        Thread.currentThread().join();
    }

    /** Answers SSDP searches for DIAL on the named interface as this TV, with the given UDN. */
    public synchronized DialResponder startDialResponder(String interfaceName, String udn) throws IOException {
        if (dial == null) dial = new DialResponder(interfaceName, udn, httpPort());
        return dial;
    }

    /** Moves the app backend's clock, and with it the schedules, by the given ms. */
    public void advanceClock(long millis) {
        app.clockOffsetMs += millis;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int relayPort() {
        return relay.port();
    }

    /** The live viewer count socket, on this port plus 2 (or any free port). */
    public ViewerCountSocket viewerCounts() {
        return viewerCounts;
    }

    public SyncRelay relay() {
        return relay;
    }

    /** The metrics received, one JSON object each, in order. */
    public List<String> metrics() {
        synchronized (metrics) {
            return new ArrayList<>(metrics);
        }
    }

    private String config() {
        StringBuilder flags = new StringBuilder();
        for (Map.Entry<String, Boolean> flag : features.entrySet()) {
            if (flags.length() > 0) flags.append(',');
            flags.append('"').append(flag.getKey()).append("\":").append(flag.getValue());
        }
        return "{\"mode\":\"" + mode + "\",\"features\":{" + flags + "},"
                + (syncChannelId == null ? "" : "\"syncChannelId\":\"" + syncChannelId + "\",")
                + "\"syncHost\":\"127.0.0.1:" + relayPort() + "\","
                + "\"metricsUrl\":\"http://127.0.0.1:" + httpPort() + "/belsario/metrics\"}";
    }

    private static String json(Map<String, Object> values) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(value.getKey()).append("\":").append(value.getValue());
        }
        return json.append('}').toString();
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        relay.close();
        viewerCounts.close();
        if (dial != null) dial.close();
    }
}
