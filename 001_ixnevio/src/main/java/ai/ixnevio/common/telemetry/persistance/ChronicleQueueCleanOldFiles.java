/*
 * Deletes Chronicle Queue files in a directory that were last modified before the tailer's current
 * file, so cycles the tailer has already passed are removed. It never deletes the tailer's current
 * file or any file whose name starts with "metadata".
 */
package ai.ixnevio.common.telemetry.persistance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import net.openhft.chronicle.queue.ExcerptTailer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleanup old Chronicle Queue files that are no longer needed by the queue tailer
 */
public class ChronicleQueueCleanOldFiles {

    private static final String METADATA_FILE_NAME="metadata";
    private static final Logger log = LoggerFactory.getLogger(ChronicleQueueCleanOldFiles.class);

    /**
     * Does nothing if the tailer has no current file, or if listFiles returns null because the
     * path is not a readable directory.
     */
    public void deleteFilesOlderThanTailer(String dir, ExcerptTailer tailer) {
        if (tailer.currentFile() == null)
            return;

        Path path = Paths.get(dir);
        File directory = path.toFile();
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File file: files) {
            if (file.equals(tailer.currentFile())) {
                continue;
            }
            // skip metadata file
            if (file.getName().startsWith(METADATA_FILE_NAME))
                continue;

            // Files with the same modification time as the current file are kept, because the
            // comparison is strict.
            if (isOlderThan(file, Objects.requireNonNull(tailer.currentFile()))) {
                log.info("Deleting chronicle queue file {}", file.getAbsolutePath());
                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    log.error("Fail to delete chronicle queue old file {}", file.getAbsolutePath());
                }
            }
        }
    }

    private boolean isOlderThan(File currentFile, File referenceFile) {
        return currentFile.lastModified() < referenceFile.lastModified();
    }
}
