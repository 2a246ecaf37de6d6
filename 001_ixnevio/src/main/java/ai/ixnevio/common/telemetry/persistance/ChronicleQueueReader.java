/*
 * Reads protobuf TelemetryData records from a Chronicle Queue through the named tailer "primary".
 * The constructor opens the queue, then deletes files older than the tailer's current file, so
 * only unread cycles remain. The availability checks compare the tailer index with the queue's
 * last index. readMessage copies one excerpt into a byte array and parses it.
 */
package ai.ixnevio.common.telemetry.persistance;

import ai.ixnevio.common.telemetry.model.TelemetryData;

import com.google.protobuf.InvalidProtocolBufferException;

import lombok.extern.slf4j.Slf4j;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.queue.rollcycles.SparseRollCycles;

@Slf4j
public class ChronicleQueueReader implements MessageReader {

    private final ExcerptTailer queueTailer;
    private final ChronicleQueue queue;

    private static final String PRIMARY_TAILER = "primary";

    public ChronicleQueueReader(String chronicleQueueDir, String chronicleQueueRollCycle) {
        // The roll cycle string must be the name of a SparseRollCycles constant.
        queue = SingleChronicleQueueBuilder.single(chronicleQueueDir).rollCycle(SparseRollCycles.valueOf(chronicleQueueRollCycle)).build();
        // The tailer must exist before the cleanup call, which keys on the file the tailer is
        // positioned in.
        queueTailer = queue.createTailer(PRIMARY_TAILER);
        new ChronicleQueueCleanOldFiles().deleteFilesOlderThanTailer(chronicleQueueDir, queueTailer);
    }

    @Override
    public boolean isNewMessageAvailable() {
        try {
            // Any exception is logged and reported as no new message.
            return this.queueTailer.index() <= this.queue.lastIndex();
        } catch (Exception e) {
            log.warn("Failed to check if new messages are available in the ChronicleQueue: ", e);
        }
        return false;
    }

    @Override
    public long numberOfMessagesAvailable() {
        // Counts excerpts from the tailer position up to and including the last one, across roll
        // cycles; zero when nothing is pending.
        long lastIndex = this.queue.lastIndex();
        long tailerIndex = this.queueTailer.index();
        if (lastIndex < 0 || tailerIndex > lastIndex)
            return 0;
        // The end index is exclusive, hence the +1. For example, tailer 10 and last 12 within one
        // cycle count 10, 11 and 12, which gives 3.
        return Math.max(0, ((SingleChronicleQueue) this.queue).countExcerpts(tailerIndex, lastIndex + 1));
    }

    @Override
    public void jumpToEnd() {
        queueTailer.toEnd();
    }

    @Override
    public TelemetryData readMessage() {
        Bytes<?> bytes = Bytes.elasticByteBuffer();
        try {
            // On success the tailer moves past the excerpt, so an excerpt that fails to parse
            // below is skipped rather than read again.
            boolean success = queueTailer.readBytes(bytes);
            if (!success || bytes.isEmpty())
                return null;

            // Copies exactly the unread bytes, which is the raw protobuf written by
            // ChronicleQueueWriter.
            byte[] telemetryRecordBytes = new byte[(int) bytes.readRemaining()];
            bytes.read(telemetryRecordBytes);
            return TelemetryData.parseFrom(telemetryRecordBytes);
        } catch (InvalidProtocolBufferException e) {
            log.warn(String.format("Fail to read message from chronicle queue (path: %s, tailer index: %s, queue last index: %s)",
                    queueTailer.queue().fileAbsolutePath(), queueTailer.index(), queue.lastIndex()), e);
            return null;
        } finally {
            // Releases the buffer on every path, including the early null returns.
            bytes.releaseLast();
        }
    }
}
