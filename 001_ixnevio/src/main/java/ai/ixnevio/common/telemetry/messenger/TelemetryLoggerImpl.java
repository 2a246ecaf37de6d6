/*
 * Builds a LogData record for each call, stamped with the name given at construction, the message
 * and a severity. It hands the record, with any labels, to a LogDataProcessor created around the
 * supplied MessageWriter. Each logger instance owns its own processor, so changing the writer
 * affects only this logger.
 */
package ai.ixnevio.common.telemetry.messenger;

import ai.ixnevio.common.telemetry.model.LogData;
import ai.ixnevio.common.telemetry.model.Severity;
import ai.ixnevio.common.telemetry.persistance.MessageWriter;
import ai.ixnevio.common.telemetry.queue.LogDataProcessor;
import ai.ixnevio.common.telemetry.queue.TelemetryMessageProcessor;

import java.util.Map;

public class TelemetryLoggerImpl implements TelemetryLogger {

    /**
     * Created once in the constructor; every logging method funnels through it via message.
     */
    private final TelemetryMessageProcessor<LogData> messageProcessor;
    private final String className;

    public TelemetryLoggerImpl(String className, MessageWriter messageWriter) {
        this.className = className;
        this.messageProcessor = new LogDataProcessor(messageWriter);
    }

    private void message(LogData logData, Map<String, String> data) {
        messageProcessor.buildAndQueue(logData, data);
    }

    @Override
    public void error(String message) {
        // The fixed-severity shortcuts pass null labels; only log forwards a caller's map.
        final LogData logData = LogData.newBuilder().setName(this.className).setMessage(message).setSeverity(Severity.ERROR).build();
        message(logData,null);
    }

    @Override
    public void warn(String message) {
        final LogData logData = LogData.newBuilder().setName(this.className).setMessage(message).setSeverity(Severity.WARNING).build();
        message(logData,null);
    }

    @Override
    public void info(String message) {
        final LogData logData = LogData.newBuilder().setName(this.className).setMessage(message).setSeverity(Severity.INFO).build();
        message(logData,null);
    }

    @Override
    public void debug(String message) {
        final LogData logData = LogData.newBuilder().setName(this.className).setMessage(message).setSeverity(Severity.DEBUG).build();
        message(logData,null);
    }

    @Override
    public void critical(String message) {
        final LogData logData = LogData.newBuilder().setName(this.className).setMessage(message).setSeverity(Severity.CRITICAL).build();
        message(logData,null);
    }

    @Override
    public void log(Severity severity, String message, Map<String,String> labels) {
        // Severity is taken as given, including DEFAULT, which TelemetryAppender passes for TRACE
        // and other unmapped levels.
        final LogData logData = LogData.newBuilder().setName(this.className).setMessage(message).setSeverity(severity).build();
        message(logData,labels);
    }
    /**
     * Swaps the writer inside the existing processor instead of building a new one, so later calls
     * on this logger use the new writer.
     */
    public void setMessageWriter(MessageWriter messageWriter) {
        messageProcessor.setMessageWriter(messageWriter);
    }
}
