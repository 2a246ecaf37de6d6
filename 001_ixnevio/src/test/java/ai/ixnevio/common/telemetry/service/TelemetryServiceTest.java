/*
 * Starts TelemetryService the way the editor plug-in does and checks what TelemetryServerStub
 * receives over gRPC. The stub is started once for the class. Its trust store is put into the
 * javax.net.ssl system properties before any init and cleared after all tests. Each test calls
 * initAsThePlugInDoes, emits log lines or a metric through TelemetryLoggerFactory or
 * TelemetryMetricClient, and then polls stub.received() with awaitMessage until a matching message
 * appears. The service is per process and the stub keeps every message it got, so each test looks
 * for its own message text rather than counting messages.
 */
package ai.ixnevio.common.telemetry.service;

import ai.ixnevio.common.http.ProxySettings;
import ai.ixnevio.common.telemetry.exception.TelemetryIntializatonException;
import ai.ixnevio.common.telemetry.messenger.TelemetryLogger;
import ai.ixnevio.common.telemetry.metric.Metric;
import ai.ixnevio.common.telemetry.model.EventType;
import ai.ixnevio.common.telemetry.model.MetricKind;
import ai.ixnevio.common.telemetry.model.Severity;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.util.TelemetryLabelUtil;
import ai.ixnevio.stubs.TelemetryServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Telemetry started as the editor plug-in starts it (TelemetryService.init, then startMessageProcessing), sending
 * over gRPC to the stand-in. TelemetryService is one per process, so the tests run in order and share one init.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelemetryServiceTest {

    /**
     * Upper bound for awaitMessage; messages reach the stub asynchronously through the service's
     * queue and sender, so the tests poll instead of checking once.
     */
    private static final long WAIT_MILLIS = 20_000;

    @TempDir
    static Path dir;
    static TelemetryServerStub stub;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The config below reads the stub's actual ports back through grpcPort() and proxyPort()
        // rather than using fixed numbers.
        stub = TelemetryServerStub.start(0, 0, 0, Files.createDirectories(dir.resolve("stand-in")));
        // the program speaks TLS to the telemetry host: trust the stand-in's self-signed certificate
        System.setProperty("javax.net.ssl.trustStore", stub.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TelemetryServerStub.TRUST_STORE_PASSWORD);
    }

    @AfterAll
    static void stopStandIn() {
        stub.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Each test calls this, so each runs with the same user, host, proxy and plug-in version;
     * user-1 and 1.2.3 are the values the label checks below expect.
     */
    static void initAsThePlugInDoes() {
        TelemetryService.init("user-1", TelemetryConfig.builder()
                .path(dir.resolve("plugin").toString())
                .telemetryHost("localhost:" + stub.grpcPort())
                .telemetryHostProtocol("http")
                .publishMessageEndpointPath("/v1/telemetry")
                .pluginVersion("1.2.3")
                .proxySettings(new ProxySettings("localhost", stub.proxyPort(), null, null))
                .enableLogs(true)
                .enableMetrics(true)
                .build());
        // Message processing is started only after init, in the same order the plug-in uses.
        TelemetryService.startMessageProcessing();
    }

    @Test
    @Order(1)
    void beforeInitNothingIsSentAndAnEarlyLoggerIsSwitchedOnByInit() {
        // Before init, getInstance throws instead of returning a service.
        assertThatThrownBy(TelemetryService::getInstance).isInstanceOf(TelemetryIntializatonException.class);
        // A logger taken before init must still work after init, while the line it logs before
        // init is not expected to reach the server.
        TelemetryLogger early = TelemetryLoggerFactory.getTelemetry("ai.ixnevio.EarlyCaller");
        early.error("logged before init");

        initAsThePlugInDoes();
        early.warn("logged after init");

        assertThat(awaitMessage(d -> d.getLogData().getMessage().equals("logged after init"))
                .getLogData().getSeverity()).isEqualTo(Severity.WARNING);
        // the queue keeps its order, so a line queued before init would have arrived first
        assertThat(stub.received()).noneMatch(d -> d.getLogData().getMessage().equals("logged before init"));
    }

    @Test
    @Order(2)
    void logLinesAndAMetricReachTheServerWithSeveritiesLabelsAndUserId() {
        initAsThePlugInDoes();
        TelemetryLogger logger = TelemetryLoggerFactory.getTelemetry("ai.ixnevio.SomeCaller");

        logger.info("first line");
        // The extra labels passed to log end up in the message's label map next to the labels the
        // service adds itself.
        logger.log(Severity.ERROR, "second line", Map.of(TelemetryLabelUtil.CLASS_UNDER_TEST, "Foo"));
        // The increment of 3 is expected back as a CUMULATIVE metric whose int64 value is 3,
        // labelled with metric_name and module.
        TelemetryMetricClient.increment(Metric.builder().name("tests_generated").label("module", "core").build(), 3);

        TelemetryData first = awaitMessage(d -> d.getLogData().getMessage().equals("first line"));
        TelemetryData second = awaitMessage(d -> d.getLogData().getMessage().equals("second line"));
        TelemetryData metric = awaitMessage(d -> d.getMetricData().getName().equals("tests_generated"));

        assertThat(first.getEventType()).isEqualTo(EventType.LOG);
        assertThat(first.getLogData().getSeverity()).isEqualTo(Severity.INFO);
        assertThat(first.getLogData().getName()).isEqualTo("ai.ixnevio.SomeCaller");
        // The service adds these labels; a missing sent_via_http label means the line came over
        // gRPC, whereas the HTTP fallback in the task test sets it to "true".
        assertThat(first.getLabelMap())
                .containsEntry("log_name", "ai.ixnevio.SomeCaller")
                .containsEntry("user_id", "user-1")
                .containsEntry("plugin_version", "1.2.3")
                .containsKey("machine_id")
                .doesNotContainKey("sent_via_http");

        assertThat(second.getLogData().getSeverity()).isEqualTo(Severity.ERROR);
        assertThat(second.getLabelMap())
                .containsEntry(TelemetryLabelUtil.CLASS_UNDER_TEST, "Foo")
                .containsEntry("user_id", "user-1");

        assertThat(metric.getEventType()).isEqualTo(EventType.METRIC);
        assertThat(metric.getMetricData().getMetricKind()).isEqualTo(MetricKind.CUMULATIVE);
        assertThat(metric.getMetricData().getValue().getInt64Value()).isEqualTo(3);
        assertThat(metric.getLabelMap())
                .containsEntry("metric_name", "tests_generated")
                .containsEntry("module", "core")
                .containsEntry("user_id", "user-1");
    }

    @Test
    @Order(3)
    void aNewUserIdIsUsedForLaterMessagesAndANullOneIsIgnored() {
        initAsThePlugInDoes();
        // Setting user-2 and then null must leave user-2 in effect, so a null user id does not
        // replace the current one.
        TelemetryService.setUserIdForMessageProcessing("user-2");
        TelemetryService.setUserIdForMessageProcessing(null);

        TelemetryLoggerFactory.getTelemetry("ai.ixnevio.SomeCaller").info("after the user changed");

        assertThat(awaitMessage(d -> d.getLogData().getMessage().equals("after the user changed")).getLabelMap())
                .containsEntry("user_id", "user-2");
    }

    /**
     * Polls every 100 ms until WAIT_MILLIS runs out and returns the first received message that
     * matches; on interrupt it restores the flag and stops waiting.
     */
    private static TelemetryData awaitMessage(Predicate<TelemetryData> wanted) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            var found = stub.received().stream().filter(wanted).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The failure lists everything the stub received, which shows whether a message was
        // missing or only labelled differently.
        throw new AssertionError("the stand-in got no such message within " + WAIT_MILLIS + " ms; it got "
                + stub.received());
    }
}
