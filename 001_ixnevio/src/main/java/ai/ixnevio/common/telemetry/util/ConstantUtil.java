/*
 * Holds shared string keys: property names looked up in the telemetry settings and snake_case
 * field keys. Lombok's utility annotation makes the class non-instantiable.
 */
package ai.ixnevio.common.telemetry.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ConstantUtil {

	/**
	 * Classpath resource name that PropertiesUtil loads.
	 */
	public static final String TELEMETRY_PROPERTIES_FILE = "telemetry.properties";
	public static final String SENDER_WAIT_TIME_FOR_INTERNET_AND_LOGS = "sender-wait-time-for-internet-and-logs";
	public static final String CHRONICLE_QUEUE_ROLL_CYCLE = "chronicle-queue-roll-cycle";
	public static final String CHRONICLE_QUEUE_DIR = "chronicle-queue-dir";

	public static final String USER_ID = "user_id";
	public static final String SENT_VIA_HTTP = "sent_via_http";
	public static final String MACHINE_ID = "machine_id";
	public static final String PLUGIN_VERSION = "plugin_version";

	public static final String LOG_NAME = "log_name";
	public static final String METRIC_NAME = "metric_name";
}
