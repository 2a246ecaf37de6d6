/*
 * Holds one shared integer limit on code points, referenced by name elsewhere.
 */
package ai.ixnevio.core.common.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CoreCommonConstants {
    public static final int CODE_POINT_LIMIT = 1048576000;
}
