/*
 * Holds the fixed names spy and result for variables in generated tests; the private constructor
 * blocks instantiation.
 */
package ai.ixnevio.core.generator.util;

public final class VariableNames {

    public static final String SPY_NAME = "spy";
    public static final String RESULT_NAME = "result";

    private VariableNames() {
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated");
    }

}
