package ai.ixnevio.core.common.constants;

import lombok.experimental.UtilityClass;

/**
 * Constants related to mocking libraries like Mockito.
 * These constants represent static methods commonly used in mocking.
 */
@UtilityClass
public class MockingLibraryConstants {

    /**
     * Represents the `when` static method in Mockito to specify a stubbing condition.
     */
    public static final String WHEN = "when";

    /**
     * Represents the `doReturn` static method in Mockito to specify a value to return.
     */
    public static final String DO_RETURN = "doReturn";

    /**
     * Represents the `equalTo` static method for argument matching.
     */
    public static final String EQUAL_TO = "equalTo";

    /**
     * Represents the `verify` static method in Mockito to verify method invocations.
     */
    public static final String VERIFY = "verify";

    /**
     * Represents the `spy` static method in Mockito to create a partial mock (spy).
     */
    public static final String SPY = "spy";

    /**
     * Represents the `times` static method in Mockito to specify the number of invocations.
     */
    public static final String TIMES = "times";

    public static final String MOCK = "mock";

    public static final String MOCK_STATIC = "mockStatic";

    public static final String ANY = "any";

    public static final String EQ = "eq";

    public static final String ANY_MAP = "anyMap";

    public static final String THEN_THROW = "thenThrow";
}
