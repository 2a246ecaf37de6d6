package ai.ixnevio.common.telemetry.service;

import ai.ixnevio.common.telemetry.messenger.TelemetryLogger;
import ai.ixnevio.common.telemetry.messenger.TelemetryLoggerImpl;
import ai.ixnevio.common.telemetry.persistance.MessageWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches one logger per class name. A logger created before TelemetryService.init gets a
 * NoUpWriter from getWriterForLogs. init then swaps in the real writer through
 * updateMessageWriter.
 */
public final class TelemetryLoggerFactory {

    private static TelemetryLoggerFactory instance = null;
    private final Map<String, TelemetryLogger> mapTelemetries = new HashMap<>();

    private TelemetryLoggerFactory() {}

    /**
     * Creates and returns TelemetryLogger if one does not yet exist for the specified className.
     * TelemetryLogger returned can be used to queue log messages for processing.
     *
     * A TelemetryLogger inmplementation will be returned with a Logger writer to the ChronicleQueue
     * that will be used to capture the log message.
     *
     * Once captured in the ChronicleQueue, the MessageProcessor can process and send the log message
     * data to backend servers.
     *
     * @param className TelemetryLogger lookup key and name of the class that will be logging to Telemetry
     * @return TelemetryLogger
     */
    public static synchronized TelemetryLogger getTelemetry(String className) {

        if(instance == null) {
            instance = new TelemetryLoggerFactory();
        }

        if(instance.mapTelemetries.get(className) != null) {
            return instance.mapTelemetries.get(className);
        }

        TelemetryLogger telemetryLogger = new TelemetryLoggerImpl(className, TelemetryService.getWriterForLogs());
        instance.mapTelemetries.put(className, telemetryLogger);

        return telemetryLogger;
    }

    /**
     * Used by TelemetryService only
     * @param messageWriter writer to set on all existing loggers
     */
    public static synchronized void updateMessageWriter(MessageWriter messageWriter) {
        // If no logger was ever requested, nothing needs updating. Loggers created later take the
        // current writer from getWriterForLogs.
        if(instance != null) {
            for (TelemetryLogger logger : instance.mapTelemetries.values()) {
                // Only TelemetryLoggerImpl exposes a settable writer; any other logger keeps the
                // writer it has.
                if(logger instanceof TelemetryLoggerImpl) {
                    TelemetryLoggerImpl telemetryLogger = (TelemetryLoggerImpl) logger;
                    telemetryLogger.setMessageWriter(messageWriter);
                }
            }
        }
    }

}
