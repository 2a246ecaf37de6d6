/*
 * Shared string markers used to find failing test methods in source text and to flag a method that
 * cannot be found.
 */
package ai.ixnevio.test.compiler;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class Constants {

    public static final String UNKNOWN_METHOD_NAME = "Unknown";
    public static final String LINE_SEPARATOR = System.lineSeparator();
    public static final String TEST_ANNOTATION = "@Test";
    public static final String METHOD_PREFIX_VOID = "void ";
    public static final String METHOD_PREFIX_PUBLIC_VOID = "public void";
}
