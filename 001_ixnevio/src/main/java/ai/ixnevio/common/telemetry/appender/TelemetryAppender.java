/*
 * Logback appender that forwards each logging event to the telemetry logger named after the
 * event's logger. It translates the Logback level to a Severity and attaches any stack trace to
 * the message text.
 */
package ai.ixnevio.common.telemetry.appender;

import ai.ixnevio.common.telemetry.messenger.TelemetryLogger;
import ai.ixnevio.common.telemetry.model.Severity;
import ai.ixnevio.common.telemetry.service.TelemetryLoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TelemetryAppender extends AppenderBase<ILoggingEvent> {

    public TelemetryAppender() {
        super();
    }

    @Override
    protected void append(ILoggingEvent iLoggingEvent) {
        final TelemetryLogger logger = TelemetryLoggerFactory.getTelemetry(iLoggingEvent.getLoggerName());

        final Level level = iLoggingEvent.getLevel();
        final Severity severity;

        // TRACE and any other level not listed here map to Severity.DEFAULT.
        if (level.equals(Level.WARN)) {
            severity = Severity.WARNING;
        } else if (level.equals(Level.INFO)) {
            severity = Severity.INFO;
        } else if (level.equals(Level.ERROR)) {
            severity = Severity.ERROR;
        } else if (level.equals(Level.DEBUG)) {
            severity = Severity.DEBUG;
        } else {
            severity = Severity.DEFAULT;
        }

        final StringBuilder message = new StringBuilder(iLoggingEvent.getFormattedMessage());

        // The rendered stack trace follows the message after a newline, so a logged exception
        // reaches telemetry as one text entry.
        if (iLoggingEvent.getThrowableProxy() != null) {
            message.append("\n").append(ThrowableProxyUtil.asString(iLoggingEvent.getThrowableProxy()));
        }

        // No labels are sent for appender events.
        logger.log(severity, message.toString(), null);
    }
}
