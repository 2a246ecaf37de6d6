/*
 * Holds the string constants for stubbing kinds. DO_RETURN, DO_NOTHING, DO_ANSWER and DO_THROW
 * equal Mockito static method names that the stubbing generator imports into the test. The other
 * constants are kind tags, passed as the reference type of a when-statement's state data.
 */
package ai.ixnevio.core.generator.statements.util;

public final class StubbingNames {
    private StubbingNames() {
        // Because the constructor throws, instantiation fails even when it is reached reflectively
        // past its private access.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static final String DO_RETURN             = "doReturn";
    public static final String DO_NOTHING            = "doNothing";
    public static final String DO_ANSWER            = "doAnswer";
    public static final String DO_THROW              = "doThrow";
    public static final String DO_NOTHING_WHEN       = "doNothingWhen";
    public static final String DO_NOTHING_WHEN_STATIC = "doNothingWhenStatic";
    public static final String WHEN_THEN_DO_RETURN   = "WhenThenDoReturn";
    public static final String EMPTY_WHEN            = "EmptyWhen";
    public static final String WHEN_THEN_RETURN      = "WhenThenReturn";
    public static final String WHEN_THEN_RETURN_STATIC = "WhenThenReturnStatic";
    public static final String WHEN_THEN_THROW_DO_ANSWER = "WhenThenThrowDoAnswer";
    public static final String WHEN_THEN_DO_THROW    = "WhenThenDoThrow";
    public static final String WHEN_THEN_THROW_STATIC  = "WhenThenThrowStatic";
}
