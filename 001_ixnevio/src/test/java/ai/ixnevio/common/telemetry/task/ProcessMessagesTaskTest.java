/*
 * Runs ProcessMessagesTask once or twice over a Chronicle queue that the test writes directly,
 * then checks what TelemetryServerStub received. The task's gRPC target has nothing listening, so
 * sends go through TelemetryHttpClient via the stub's proxy. The stub's online switch drives the
 * connection check. The stub and its received list are shared by all tests, while the queue
 * directory is new for each test, so every test uses its own message texts.
 */
package ai.ixnevio.common.telemetry.task;

import ai.ixnevio.common.http.ProxySettings;
import ai.ixnevio.common.telemetry.model.EventType;
import ai.ixnevio.common.telemetry.model.LogData;
import ai.ixnevio.common.telemetry.model.MetricData;
import ai.ixnevio.common.telemetry.model.Severity;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.persistance.ChronicleQueueReader;
import ai.ixnevio.common.telemetry.publish.GrpcMessagePublisher;
import ai.ixnevio.common.telemetry.rest.client.TelemetryHttpClient;
import ai.ixnevio.stubs.TelemetryServerStub;

import com.google.protobuf.Timestamp;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.stream.IntStream;

import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.queue.rollcycles.SparseRollCycles;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The sender's run over a real Chronicle queue: it sends only when the connection check passes, falls back to
 * HTTP when the gRPC channel is not ready, sends at most 20 messages a run and keeps the age policy.
 */
class ProcessMessagesTaskTest {

    @TempDir
    static Path stubDir;
    static TelemetryServerStub stub;
    /** A gRPC target where nothing listens, so the channel is never ready and the HTTP fallback is used. */
    static String deadGrpcTarget;

    /**
     * An instance field, so each test starts with an empty queue and never sends what another test
     * wrote.
     */
    @TempDir
    Path queueDir;

    @BeforeAll
    static void startStandIn() throws Exception {
        stub = TelemetryServerStub.start(0, 0, 0, stubDir);
        // the connectivity check speaks TLS through the stand-in's proxy: trust its self-signed certificate
        System.setProperty("javax.net.ssl.trustStore", stub.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TelemetryServerStub.TRUST_STORE_PASSWORD);
        // The socket is closed right after its port is read, leaving a port where nothing is
        // expected to listen.
        try (ServerSocket free = new ServerSocket(0)) {
            deadGrpcTarget = "localhost:" + free.getLocalPort();
        }
    }

    @AfterAll
    static void stopStandIn() {
        stub.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    void withoutConnectionMessagesStayQueuedAndGoWhenItIsBack() {
        write(log("queued while offline", Severity.INFO, 0));
        ProcessMessagesTask task = task();
        // While the stub is offline the run must leave the message queued; the finally block puts
        // the stub back online even if the assertion fails.
        stub.setOnline(false);
        try {
            task.run();
            assertThat(sentMessages("queued while offline")).isZero();
        } finally {
            stub.setOnline(true);
        }

        // The second run sends the message that was written before the first run, which shows it
        // was not consumed while offline.
        task.run();

        // Exactly one copy arrives, carrying the task's user id and the HTTP fallback label.
        assertThat(stub.received()).filteredOn(d -> d.getLogData().getMessage().equals("queued while offline"))
                .singleElement()
                .satisfies(d -> assertThat(d.getLabelMap())
                        .containsEntry("user_id", "user-7")
                        .containsEntry("sent_via_http", "true"));
    }

    @Test
    void aRunSendsAtMostTwentyMessagesAndTheNextRunTheRest() {
        IntStream.range(0, 25).forEach(i -> write(log("batch " + i, Severity.DEBUG, 0)));
        ProcessMessagesTask task = task();

        // With 25 messages queued, the first run sends 20 and leaves 5, which the second run sends
        // for a total of 25.
        task.run();
        assertThat(sentMessages("batch ")).isEqualTo(20);

        task.run();
        assertThat(sentMessages("batch ")).isEqualTo(25);
    }

    /**
     * By the table, INFO is sent at 2 days old but dropped at 5, WARNING and ERROR are still sent
     * at 5, ERROR is dropped at 9, and a 5-day-old METRIC is dropped.
     */
    @ParameterizedTest(name = "{0} {1} days old is sent: {2}")
    @CsvSource({
            "INFO,    2, true",
            "INFO,    5, false",
            "WARNING, 5, true",
            "ERROR,   5, true",
            "ERROR,   9, false",
            "METRIC,  5, false",
    })
    void oldMessagesAreDroppedButErrorsAndWarningsAreKeptLonger(String kind, int daysOld, boolean sent) {
        String text = "aged " + kind + " " + daysOld;
        // A METRIC row builds a metric message named by the text; every other row builds a log
        // message with that severity.
        TelemetryData message = kind.equals("METRIC")
                ? TelemetryData.newBuilder().setEventType(EventType.METRIC)
                        .setMetricData(MetricData.newBuilder().setName(text))
                        .setTimeStamp(daysAgo(daysOld)).build()
                : log(text, Severity.valueOf(kind), daysOld);
        write(message);

        task().run();

        // Either the log text or the metric name is checked, so one filter serves both kinds of
        // row, and 0 or 1 arrivals are expected.
        long arrived = stub.received().stream()
                .filter(d -> d.getLogData().getMessage().equals(text) || d.getMetricData().getName().equals(text))
                .count();
        assertThat(arrived).isEqualTo(sent ? 1 : 0);
    }

    /**
     * Builds a new task that reads the per-test queue with the SMALL_DAILY roll cycle the writer
     * uses; user-7 is the id expected in the labels, and the HTTP client reaches the stub's HTTP
     * port through the stub's proxy.
     */
    private ProcessMessagesTask task() {
        ProxySettings proxy = new ProxySettings("localhost", stub.proxyPort(), null, null);
        TelemetryHttpClient httpClient = new TelemetryHttpClient("http", "localhost:" + stub.httpPort(),
                "/v1/telemetry", proxy);
        return new ProcessMessagesTask(new ChronicleQueueReader(queueDir.toString(), "SMALL_DAILY"),
                new GrpcMessagePublisher(deadGrpcTarget), "user-7", deadGrpcTarget, httpClient, proxy);
    }

    private long sentMessages(String prefix) {
        return stub.received().stream().filter(d -> d.getLogData().getMessage().startsWith(prefix)).count();
    }

    /**
     * Opens and closes the queue for each message, appending the message's protobuf bytes as one
     * excerpt.
     */
    private void write(TelemetryData message) {
        try (ChronicleQueue queue = SingleChronicleQueueBuilder.single(queueDir.toString())
                .rollCycle(SparseRollCycles.SMALL_DAILY).build();
             ExcerptAppender appender = queue.createAppender()) {
            byte[] bytes = message.toByteArray();
            appender.writeBytes(b -> b.write(bytes));
        }
    }

    private static TelemetryData log(String text, Severity severity, int daysOld) {
        return TelemetryData.newBuilder().setEventType(EventType.LOG)
                .setLogData(LogData.newBuilder().setName("SomeClass").setMessage(text).setSeverity(severity))
                .setTimeStamp(daysAgo(daysOld))
                .build();
    }

    /**
     * Subtracts whole days from now and splits the result into seconds and nanos for the protobuf
     * Timestamp; 5 gives an instant 120 hours earlier.
     */
    private static Timestamp daysAgo(int days) {
        Instant at = Instant.now().minus(Duration.ofDays(days));
        return Timestamp.newBuilder().setSeconds(at.getEpochSecond()).setNanos(at.getNano()).build();
    }
}
