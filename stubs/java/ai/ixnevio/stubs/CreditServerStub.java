// STAND-IN, not the program's code: local replacement for the usage-credit (billing) server; answers no credits unless a test sets them.
package ai.ixnevio.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN, not part of the program: a local replacement for the usage-credit (billing) server that the
 * command-line programs ask before generating tests (core.cli.credit, URLs in
 * core-urls/dev/config.properties). It answers the licence check (GET /credits/license-check) with NO
 * credits unless a test's own call to {@link #setCredits(long)} sets some, and records the consumed
 * credits it is sent (PATCH /credits/consumed, body {"credits_consumed": n}). Requests without an
 * X-API-KEY or Authorization header get 401.
 *
 * Start: java -cp target/ixnevio-cli-0.1-SNAPSHOT.jar stubs/java/ai/ixnevio/stubs/CreditServerStub.java [port]
 */
public final class CreditServerStub implements AutoCloseable {

    public static final int DEFAULT_PORT = 18081;
    public static final String LICENSE_CHECK_PATH = "/credits/license-check";
    public static final String CONSUMED_PATH = "/credits/consumed";

    private final HttpServer server;
    private final AtomicLong credits = new AtomicLong(0);
    private final List<Long> consumed = new CopyOnWriteArrayList<>();

    private CreditServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(LICENSE_CHECK_PATH, this::licenseCheck);
        server.createContext(CONSUMED_PATH, this::creditsConsumed);
        server.start();
    }

    public static CreditServerStub start(int port) throws IOException {
        return new CreditServerStub(port);
    }

    /** Only a test sets credits; without this call every licence check answers no credits. */
    public void setCredits(long available) {
        credits.set(available);
    }

    /** The credits_consumed values received, in order. */
    public List<Long> consumedCredits() {
        return List.copyOf(consumed);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void licenseCheck(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return;
        }
        if (!authorised(exchange)) {
            send(exchange, 401, "{}");
            return;
        }
        long now = System.currentTimeMillis();
        JsonObject body = new JsonObject();
        body.addProperty("credits", credits.get());
        body.addProperty("maxCredits", credits.get());
        body.addProperty("startTime", now - 86_400_000L);
        body.addProperty("expiryTime", now + 86_400_000L);
        body.addProperty("lastUpdatedTime", now);
        send(exchange, 200, body.toString());
    }

    private void creditsConsumed(HttpExchange exchange) throws IOException {
        if (!"PATCH".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return;
        }
        if (!authorised(exchange)) {
            send(exchange, 401, "{}");
            return;
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long used;
        try {
            used = JsonParser.parseString(request).getAsJsonObject().get("credits_consumed").getAsLong();
        } catch (RuntimeException e) {
            send(exchange, 400, "{}");
            return;
        }
        consumed.add(used);
        credits.updateAndGet(available -> Math.max(0, available - used));
        send(exchange, 200, "{\"status\":\"recorded\"}");
    }

    private static boolean authorised(HttpExchange exchange) {
        return exchange.getRequestHeaders().containsKey("X-API-KEY")
                || exchange.getRequestHeaders().containsKey("Authorization");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Credit server stand-in on http://localhost:" + port
                + " (answers no credits; licence check " + LICENSE_CHECK_PATH + ", consumed " + CONSUMED_PATH + ")");
    }
}
