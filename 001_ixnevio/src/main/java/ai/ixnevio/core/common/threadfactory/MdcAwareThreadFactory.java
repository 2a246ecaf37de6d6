package ai.ixnevio.core.common.threadfactory;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.MDC;

/**
 * Creates threads that start with the logging context (MDC) of the thread that created them, so
 * log lines written on a pool thread keep the caller's keys. Threads are daemon threads, so a pool
 * that is never shut down does not keep the JVM alive.
 */
public class MdcAwareThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable runnable) {
        final Map<String, String> contextMap = MDC.getCopyOfContextMap();
        Thread thread = delegate.newThread(() -> {
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }
            try {
                runnable.run();
            } finally {
                MDC.clear();
            }
        });
        thread.setDaemon(true);
        return thread;
    }
}
