/*
 * Shared telemetry settings; Lombok's UtilityClass makes these fields static.
 */
package ai.ixnevio.common.telemetry.constants;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TelemetryConstants {

    public final int THREAD_COUNT_PER_EXECUTOR = 10;

    /**
     * 10 * 1000 ms, i.e. ten seconds.
     */
    public final int CHANNEL_CHECK_INTERVAL_MILLIS = 10 * 1000;

    public final String TELEMETRY_MODULE_NAME = "Telemetry";
}
