/*
 * Label keys naming the class and method under test for telemetry.
 */
package ai.ixnevio.common.telemetry.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TelemetryLabelUtil {

    public static final String CLASS_UNDER_TEST = "class_under_test";
    public static final String METHOD_UNDER_TEST = "method_under_test";
}
