package ai.ixnevio.core.common.constants;

import lombok.experimental.UtilityClass;

/**
 * Constants related to assertion libraries used in JUnit and Hamcrest.
 * These constants represent static methods commonly used in test assertions.
 */
@UtilityClass
public class AssertionLibraryConstants {

    /**
     * The Hamcrest's assertThat static method.
     * Used to assert that a value matches a given matcher.
     */
    public static final String ASSERT_THAT = "assertThat";

    /**
     * The JUnit 5's assertThrows static method.
     * Used to assert that a piece of code throws a specific exception.
     */
    public static final String ASSERT_THROWS = "assertThrows";

    public static final String NULL_VALUE = "nullValue";

    public static final String NOT_NULL_VALUE = "notNullValue";

    public static final String IS = "is";

    public static final String INSTANCE_OF = "instanceOf";

    public static final String CONTAINS_IN_RELATIVE_ORDER = "containsInRelativeOrder";

    public static final String CONTAINS_IN_ANY_ORDER = "containsInAnyOrder";
}
