/*
 * Numeric settings for thread pools: keep-alive time, shutdown wait and default pool size.
 */
package ai.ixnevio.common.constants;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MultithreadingConstants {

    public static final int THREAD_KEEP_ALIVE_TIME_IN_MILLIS = 60;

    public static final int SHUTDOWN_TIME_IN_SECONDS = 5;

    public static final int EXECUTOR_DEFAULT_NUMBER_THREADS = 4;
}
