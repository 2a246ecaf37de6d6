/*
 * Holds string constants for generating Mockito stubbing statements: Mockito method names, and
 * state-type keys (the template map variables) that the when-statement builder stores in each
 * state data object.
 */
package ai.ixnevio.core.generator.statements.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class WhenStatementConstants {

    /**
     * mockito related constant variables
     */

    public static final String DO_RETURN = "doReturn";
    public static final String DO_NOTHING = "doNothing";
    public static final String DO_ANSWER = "doAnswer";
    public static final String DO_THROW = "doThrow";

    /**
     * DO_NOTHING_WHEN and DO_NOTHING_WHEN_STATIC are also passed as state types, for void instance
     * calls and void static calls respectively.
     */
    public static final String DO_NOTHING_WHEN = "doNothingWhen";
    public static final String DO_NOTHING_WHEN_STATIC = "doNothingWhenStatic";

    /**
     * Template map variables
     */

    public static final String WHEN_THEN_DO_RETURN = "WhenThenDoReturn";
    /**
     * EMPTY_WHEN is the fallback state type used when an added when statement carries no state
     * data.
     */
    public static final String EMPTY_WHEN = "EmptyWhen";
    public static final String WHEN_THEN_RETURN = "WhenThenReturn";
    public static final String WHEN_THEN_RETURN_STATIC = "WhenThenReturnStatic";
    public static final String WHEN_THEN_THROW_DO_ANSWER = "WhenThenThrowDoAnswer";
    public static final String WHEN_THEN_DO_THROW = "WhenThenDoThrow";
    public static final String WHEN_THEN_THROW_STATIC = "WhenThenThrowStatic";
}
