// STAND-IN, not the program's code: local replacement for the telemetry server (gRPC and HTTP fallback); prints what it receives.
package ai.ixnevio.stubs;

import ai.ixnevio.common.telemetry.model.MessageRequest;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.route.TelemetryGrpcServiceGrpc;

import com.google.protobuf.Empty;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Grpc;
import io.grpc.Server;
import io.grpc.TlsServerCredentials;
import io.grpc.protobuf.services.HealthStatusManager;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * STAND-IN for the telemetry server, which can't be had here. It receives what the program's telemetry sender
 * (ai.ixnevio.common.telemetry) sends and prints each message:
 * <ul>
 * <li>gRPC over TLS (port 18083): TelemetryGrpcService.pushMessages and the standard health check, which answers
 * SERVING. The program always speaks TLS to the telemetry host, so the stand-in makes itself a throwaway
 * self-signed certificate for "localhost" (and www.google.com, the site of the proxy's connectivity check) with the
 * JDK's keytool; the host JVM trusts it with the -Djavax.net.ssl.trustStore... options printed at start.</li>
 * <li>HTTP fallback (port 18084): a POST of a MessageRequest as application/octet-stream on any path, as
 * TelemetryHttpClient sends it; answers 200.</li>
 * <li>Internet proxy (port 18085): the sender only sends when its connectivity check (an HTTPS GET of a public site
 * through the configured proxy) succeeds, and this machine has no internet. Set as the host's ProxySettings, it
 * answers every tunnelled (CONNECT) request with 200 over TLS with that certificate and relays plain-HTTP requests (the HTTP fallback) to their
 * target. {@link #setOnline(boolean) setOnline(false)} makes it drop connections, like a machine offline.</li>
 * </ul>
 * Start: {@code java -cp target/ixnevio-cli-0.1-SNAPSHOT.jar stubs/java/ai/ixnevio/stubs/TelemetryServerStub.java
 * [grpcPort httpPort proxyPort]}. Tests start it in-process with {@link #start} (port 0 picks a free port).
 */
public final class TelemetryServerStub implements AutoCloseable {

    public static final String TRUST_STORE_PASSWORD = "telemetry-stub";

    private final List<TelemetryData> received = new CopyOnWriteArrayList<>();
    private final Path keyStore;
    private final Server grpcServer;
    private final HttpServer httpServer;
    private final ServerSocket proxySocket;
    private final SSLContext sslContext;
    private volatile boolean online = true;

    private TelemetryServerStub(int grpcPort, int httpPort, int proxyPort, Path dir) throws Exception {
        keyStore = dir.resolve("telemetry-stub.p12");
        if (!Files.exists(keyStore)) {
            makeSelfSignedKeyStore(keyStore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, TRUST_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, TRUST_STORE_PASSWORD.toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        HealthStatusManager health = new HealthStatusManager();
        grpcServer = Grpc.newServerBuilderForPort(grpcPort,
                        TlsServerCredentials.newBuilder().keyManager(kmf.getKeyManagers()).build())
                .addService(new TelemetryGrpcServiceGrpc.TelemetryGrpcServiceImplBase() {
                    @Override
                    public void pushMessages(MessageRequest request, StreamObserver<Empty> responseObserver) {
                        receive("grpc", request);
                        responseObserver.onNext(Empty.getDefaultInstance());
                        responseObserver.onCompleted();
                    }
                })
                .addService(health.getHealthService())
                .build()
                .start();

        httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
        httpServer.createContext("/", exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                receive("http " + exchange.getRequestURI().getPath(),
                        MessageRequest.parseFrom(exchange.getRequestBody().readAllBytes()));
                exchange.sendResponseHeaders(200, -1);
            }
        });
        httpServer.start();

        proxySocket = new ServerSocket(proxyPort);
        Thread acceptor = new Thread(this::acceptProxyConnections, "telemetry-stub-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static TelemetryServerStub start(int grpcPort, int httpPort, int proxyPort, Path dir) throws Exception {
        return new TelemetryServerStub(grpcPort, httpPort, proxyPort, dir);
    }

    public static void main(String[] args) throws Exception {
        int grpcPort = args.length > 0 ? Integer.parseInt(args[0]) : 18083;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18084;
        int proxyPort = args.length > 2 ? Integer.parseInt(args[2]) : 18085;
        TelemetryServerStub stub = start(grpcPort, httpPort, proxyPort, Files.createTempDirectory("telemetry-stub"));
        System.out.printf("Telemetry stand-in: gRPC (TLS) localhost:%d, HTTP fallback localhost:%d, internet proxy localhost:%d%n",
                stub.grpcPort(), stub.httpPort(), stub.proxyPort());
        System.out.printf("Host JVM options to trust it: -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=%s%n",
                stub.trustStore(), TRUST_STORE_PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        stub.grpcServer.awaitTermination();
    }

    public int grpcPort() {
        return grpcServer.getPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public int proxyPort() {
        return proxySocket.getLocalPort();
    }

    /** The PKCS12 store holding the self-signed certificate; usable as the client's trust store. */
    public Path trustStore() {
        return keyStore;
    }

    /** Every message received so far, over either transport, in arrival order. */
    public List<TelemetryData> received() {
        return new ArrayList<>(received);
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void close() {
        grpcServer.shutdownNow();
        httpServer.stop(0);
        try {
            proxySocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void receive(String via, MessageRequest request) {
        for (TelemetryData data : request.getDataList()) {
            System.out.println("[telemetry stand-in, " + via + "] " + TextFormat.printer().emittingSingleLine(true).printToString(data));
            received.add(data);
        }
    }

    private static void makeSelfSignedKeyStore(Path file) throws IOException, InterruptedException {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "telemetry-stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,dns:www.google.com,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", TRUST_STORE_PASSWORD, "-keypass", TRUST_STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    // ---- internet proxy ----

    private void acceptProxyConnections() {
        while (!proxySocket.isClosed()) {
            try {
                Socket client = proxySocket.accept();
                Thread handler = new Thread(() -> handleProxyConnection(client), "telemetry-stub-proxy-conn");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handleProxyConnection(Socket client) {
        try (client) {
            if (!online) {
                return;
            }
            String head = readHead(client.getInputStream());
            String[] requestLine = head.split("\r\n", 2)[0].split(" ");
            if (requestLine.length < 3) {
                return;
            }
            if ("CONNECT".equals(requestLine[0])) {
                answerTunnel(client, requestLine[1]);
            } else {
                relay(client, head, requestLine);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Opens the tunnel, speaks TLS in it and answers the one request with 200. */
    private void answerTunnel(Socket client, String target) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        try (SSLSocket tls = (SSLSocket) sslContext.getSocketFactory()
                .createSocket(client, client.getInetAddress().getHostAddress(), client.getPort(), false)) {
            tls.setUseClientMode(false);
            String head = readHead(tls.getInputStream());
            System.out.println("[telemetry stand-in, proxy] answered " + head.split("\r\n", 2)[0] + " for " + target);
            OutputStream tlsOut = tls.getOutputStream();
            tlsOut.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            tlsOut.flush();
        }
    }

    /** Passes an absolute-form plain-HTTP request on to its target and the answer back. */
    private void relay(Socket client, String head, String[] requestLine) throws IOException {
        java.net.URI uri = java.net.URI.create(requestLine[1]);
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        StringBuilder newHead = new StringBuilder(requestLine[0] + " " + path + " " + requestLine[2] + "\r\n");
        String[] lines = head.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String lower = lines[i].toLowerCase();
            if (lines[i].isEmpty() || lower.startsWith("proxy-") || lower.startsWith("connection:")) {
                continue;
            }
            newHead.append(lines[i]).append("\r\n");
        }
        // one request per relayed connection
        newHead.append("Connection: close\r\n\r\n");
        try (Socket server = new Socket(uri.getHost(), port)) {
            server.getOutputStream().write(newHead.toString().getBytes(StandardCharsets.ISO_8859_1));
            Thread upstream = new Thread(() -> pipe(client, server), "telemetry-stub-proxy-up");
            upstream.setDaemon(true);
            upstream.start();
            pipe(server, client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        byte[] end = {'\r', '\n', '\r', '\n'};
        while (matched < 4 && (b = in.read()) != -1) {
            head.write(b);
            matched = b == end[matched] ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }
}
