/*
 * Stops an executor in two stages, an orderly shutdown and then a forced stop of whatever is still
 * running, logging how many never-started tasks were dropped.
 */
package ai.ixnevio.common.multithreading;

import ai.ixnevio.common.constants.MultithreadingConstants;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutorServiceUtil {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorServiceUtil.class);

    public static void shutdown(ExecutorService executor) {
        executor.shutdown();
        try {
            // Waits up to SHUTDOWN_TIME_IN_SECONDS for queued and running tasks before forcing a stop.
            if (!executor.awaitTermination(MultithreadingConstants.SHUTDOWN_TIME_IN_SECONDS, TimeUnit.SECONDS)) {
                logger.warn("Executor did not terminate in the specified time.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption; the
            // finally block then forces the stop.
            Thread.currentThread().interrupt();
            logger.error("Error while shutting down executor: {}", e.getMessage());
        } finally {
            // Reached after a timeout and after an interruption alike; shutdownNow tries to
            // interrupt running tasks and returns the queued ones that never started.
            if (!executor.isTerminated()) {
                List<Runnable> droppedTasks = executor.shutdownNow();
                logger.warn("Executor was abruptly shut down. " + droppedTasks.size() + " tasks will not be executed.");
            }
        }
    }

    private ExecutorServiceUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
