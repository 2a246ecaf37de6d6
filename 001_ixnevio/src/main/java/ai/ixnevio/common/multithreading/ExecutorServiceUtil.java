package ai.ixnevio.common.multithreading;

import ai.ixnevio.common.constants.MultithreadingConstants;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class ExecutorServiceUtil {

    /**
     * Stops taking tasks and waits up to SHUTDOWN_TIME_IN_SECONDS for the queued and running ones; what is still
     * left then is interrupted and dropped.
     */
    public void shutdown(ExecutorService service) {
        service.shutdown();
        try {
            if (!service.awaitTermination(MultithreadingConstants.SHUTDOWN_TIME_IN_SECONDS, TimeUnit.SECONDS)) {
                List<Runnable> dropped = service.shutdownNow();
                log.warn("Executor did not stop in {} s; {} queued tasks are dropped",
                        MultithreadingConstants.SHUTDOWN_TIME_IN_SECONDS, dropped.size());
            }
        } catch (InterruptedException e) {
            service.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
