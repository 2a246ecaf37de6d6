/*
 * Appends TelemetryData to a Chronicle Queue as raw protobuf bytes, one excerpt per message. The
 * queue directory and roll cycle come from the same properties the reader uses. A single
 * process-wide instance owns the queue.
 */
package ai.ixnevio.common.telemetry.persistance;

import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.util.PropertiesUtil;

import lombok.extern.slf4j.Slf4j;

import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.queue.impl.single.ThreadLocalAppender;
import net.openhft.chronicle.queue.rollcycles.SparseRollCycles;

@Slf4j
public final class ChronicleQueueWriter implements MessageWriter {
    private static ChronicleQueueWriter instance = null;
    private final ChronicleQueue queue;

    private ChronicleQueueWriter(String projectPath) {
        String chronicleQueueDir = PropertiesUtil.getProperty("chronicle-queue-dir");
        String chronicleQueueRollCycle = PropertiesUtil.getProperty("chronicle-queue-roll-cycle");
        this.queue = SingleChronicleQueueBuilder.single(projectPath+"/"+chronicleQueueDir)
                .rollCycle(SparseRollCycles.valueOf(chronicleQueueRollCycle)).build();
    }

    /**
     * Synchronized so that only one queue is built. The projectPath is used only on the first
     * call, and later arguments are ignored.
     */
    public static synchronized ChronicleQueueWriter getInstance(String projectPath) {
        if (instance == null) {
            instance = new ChronicleQueueWriter(projectPath);
        }
        return instance;
    }

    @Override
    public void writeMessage(TelemetryData message) {
        // try-with-resources closes the thread-local appender after each write.
        try(ExcerptAppender queueAppender = ThreadLocalAppender.acquireThreadLocalAppender(queue)) {
            final byte[] messageBytes = message.toByteArray();
            queueAppender.writeBytes(bytes -> bytes.write(messageBytes));
        } catch (Exception e) {
            log.error("Exception caught while writing message to chronicle queue", e);
        }
    }
}
