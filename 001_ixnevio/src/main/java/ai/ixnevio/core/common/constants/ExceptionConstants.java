package ai.ixnevio.core.common.constants;

import lombok.experimental.UtilityClass;

/**
 * Constants related to Java exceptions.
 * This class contains constants for exception methods.
 */
@UtilityClass
public class ExceptionConstants {

    /**
     * Represents the "message" string commonly used in Exception handling.
     */
    public static final String MESSAGE = "message";

    /**
     * Represents the "getMessage" string commonly used in Exception handling.
     */
    public static final String GET_MESSAGE = "getMessage";

    /**
     * Represents the "getCause" string commonly used in Exception handling.
     */
    public static final String GET_CAUSE = "getCause";
}
