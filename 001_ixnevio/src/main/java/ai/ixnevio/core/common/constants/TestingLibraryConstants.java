package ai.ixnevio.core.common.constants;

import lombok.experimental.UtilityClass;

/**
 * Constants related to testing libraries like JUnit and other testing-related libraries.
 */
@UtilityClass
public class TestingLibraryConstants {

    /**
     * Represents the assertAll method in JUnit used for grouping multiple assertions.
     */
    public static final String ASSERT_ALL = "assertAll";

}
