/*
 * Holds the single telemetry setup: a MessageProcessor aimed at the configured host, and a
 * Chronicle queue writer at the configured path that loggers and the metric client write into.
 * init must run first. Until then getInstance throws, getPluginVersion returns "UNKNOWN" and both
 * writer getters return a new NoUpWriter. init also sets the user id and gives the queue writer to
 * loggers and the metric client created earlier with a NoUpWriter. startMessageProcessing then
 * starts the processor once, and only if logs or metrics are enabled.
 */
package ai.ixnevio.common.telemetry.service;

import ai.ixnevio.common.telemetry.exception.TelemetryIntializatonException;
import ai.ixnevio.common.telemetry.persistance.ChronicleQueueWriter;
import ai.ixnevio.common.telemetry.persistance.MessageWriter;
import ai.ixnevio.common.telemetry.persistance.NoUpWriter;
import ai.ixnevio.common.telemetry.process.MessageProcessor;

import io.grpc.ManagedChannelRegistry;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelProvider;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class TelemetryService {

    private static TelemetryService instance;
    private final MessageProcessor messageProcessor;
    @Getter
    private final MessageWriter messageWriter;
    private final TelemetryConfig config;
    private final String pluginVersion;
    private boolean isProcessingMessages = false;

    private TelemetryService(TelemetryConfig telemetryConfig) {

        // This is done before the MessageProcessor is constructed in the next statement.
        ManagedChannelRegistry.getDefaultRegistry().register(new NettyChannelProvider()); // Setting up provider for HTTP2 grpc client
        messageProcessor = new MessageProcessor(telemetryConfig.path, telemetryConfig.telemetryHost,
                telemetryConfig.telemetryHostProtocol, telemetryConfig.publishMessageEndpointPath, telemetryConfig.proxySettings);

        pluginVersion = telemetryConfig.pluginVersion;
        // Logs and metrics share this one writer; the enable flags only decide whether the getters
        // hand it out.
        messageWriter = ChronicleQueueWriter.getInstance(telemetryConfig.path);

        this.config = telemetryConfig;
    }

    public static synchronized void init(String userId, TelemetryConfig config) {

        // Later calls are ignored completely, including their userId and config;
        // setUserIdForMessageProcessing can still change the user afterwards.
        if(instance == null) {
            instance = new TelemetryService(config);
            // This must come after instance is assigned, because it reaches the processor through
            // getInstance; a null userId only logs a warning.
            setUserIdForMessageProcessing(userId);

            if(config.enableLogs) {
                // Loggers created before init hold the NoUpWriter from getWriterForLogs; this
                // replaces it with the queue writer.
                TelemetryLoggerFactory.updateMessageWriter(instance.messageWriter);
            }
            if(config.enableMetrics) {
                // If the client does not exist yet, getInstance creates it here, already with the
                // real writer, because instance is set by now.
                TelemetryMetricClient.getInstance().setMessageWriter(instance.messageWriter);
            }
        }
    }

    public static TelemetryService getInstance() throws TelemetryIntializatonException {
        if(instance == null) {
            throw new TelemetryIntializatonException();
        }

        return instance;
    }

    public static String getPluginVersion() {
        try {
            return getInstance().pluginVersion;
        } catch (TelemetryIntializatonException e) {
            log.debug("Trying to emit logs/metrics before TelemetryService.init()");
        }
        return "UNKNOWN";
    }

    public static void setUserIdForMessageProcessing(String userId) {
        if (userId == null) {
            log.warn("UserId passed is null when trying to set user id for message processing");
            return;
        }

        try {
            getInstance();
        } catch (TelemetryIntializatonException e) {
            log.debug("Exception caught while starting message processor.", e);
            return;
        }
        instance.messageProcessor.setUserId(userId);
    }

    public static void startMessageProcessing() {
        try {
            getInstance();
        } catch (TelemetryIntializatonException e) {
            log.debug("Exception caught while starting message processor.", e);
            return;
        }

        // The flag stops repeated calls from starting the processor twice; with both features
        // disabled nothing starts.
        if(!instance.isProcessingMessages && (instance.config.enableLogs || instance.config.enableMetrics)) {
            instance.messageProcessor.start();
            instance.isProcessingMessages = true;
        }
    }

    public static MessageWriter getWriterForLogs() {

        try {
            // Falls back to a fresh NoUpWriter when telemetry is not initialised or logs are
            // disabled, so loggers can be created at any time.
            if(instance != null && instance.config != null) {
                if(instance.config.enableLogs) {
                    return getInstance().getMessageWriter();
                }
            }
        } catch (TelemetryIntializatonException e) {
            log.debug("Getting writer before Telemetry service init.");
        }
        return new NoUpWriter();
    }

    public static MessageWriter getWriterForMetrics() {
        try {
            // Same rule as for logs, but governed by enableMetrics.
            if(instance != null && instance.config != null) {
                if(instance.config.enableMetrics) {
                    return getInstance().getMessageWriter();
                }
            }
        } catch (TelemetryIntializatonException e) {
            log.debug("Getting writer before Telemetry service init.");
        }
        return new NoUpWriter();
    }
}
