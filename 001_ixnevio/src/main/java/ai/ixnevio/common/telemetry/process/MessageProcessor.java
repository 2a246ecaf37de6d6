/*
 * Builds the telemetry pipeline: a gRPC publisher, a Chronicle Queue reader on projectPath plus
 * the configured queue directory, and an HTTP client. All of these are passed to one
 * ProcessMessagesTask. A single-thread scheduler runs that task repeatedly once start is called,
 * and a shutdown hook stops the scheduler when the JVM exits. setUserId can be called before or
 * after start, since it only forwards the value to the task.
 */
package ai.ixnevio.common.telemetry.process;

import ai.ixnevio.common.http.ProxySettings;
import ai.ixnevio.common.telemetry.persistance.ChronicleQueueReader;
import ai.ixnevio.common.telemetry.persistance.MessageReader;
import ai.ixnevio.common.telemetry.publish.GrpcMessagePublisher;
import ai.ixnevio.common.telemetry.publish.MessagePublisher;
import ai.ixnevio.common.telemetry.rest.client.TelemetryHttpClient;
import ai.ixnevio.common.telemetry.task.ProcessMessagesTask;
import ai.ixnevio.common.telemetry.util.PropertiesUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageProcessor {

    private final ScheduledExecutorService executor;
    private final ProcessMessagesTask processMessagesTask;

    public MessageProcessor(String projectPath,
                            String telemetryHost,
                            String telemetryHostProtocol,
                            String publishMessageEndpointPath,
                            ProxySettings proxySettings) {
        MessagePublisher messagePublisher = new GrpcMessagePublisher(telemetryHost);
        // Uses the same directory and roll-cycle properties as ChronicleQueueWriter, so both point
        // at the same queue when given the same projectPath.
        String chronicleQueueDir = projectPath + "/" + PropertiesUtil.getProperty("chronicle-queue-dir");
        MessageReader messageReader = new ChronicleQueueReader(chronicleQueueDir,
                PropertiesUtil.getProperty("chronicle-queue-roll-cycle"));

        TelemetryHttpClient telemetryHttpClient = new TelemetryHttpClient(telemetryHostProtocol,
                telemetryHost,
                publishMessageEndpointPath, proxySettings);

        processMessagesTask = new ProcessMessagesTask(messageReader, messagePublisher, null,
                telemetryHost, telemetryHttpClient, proxySettings);
        executor = Executors.newSingleThreadScheduledExecutor();
        // shutdownNow interrupts a running task instead of waiting for it to finish.
        Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdownNow));
    }

    public void start() {
        // The property must parse as a long number of seconds, otherwise parseLong throws
        // NumberFormatException.
        long processLogsDelaySeconds = Long.parseLong(PropertiesUtil.getProperty("sender-wait-time-for-internet-and-logs"));
        // The first run comes after one second. Each later run starts that many seconds after the
        // previous run ends, so runs never overlap.
        executor.scheduleWithFixedDelay(processMessagesTask, 1, processLogsDelaySeconds, TimeUnit.SECONDS);
    }



    public void setUserId(String userId) {
        processMessagesTask.setUserId(userId);
    }
}
