/*
 * Supplies fixed word fragments and patterns that the expression handlers join into readable
 * names, such as the Not word added for negated char literals and field accesses.
 */
package ai.ixnevio.core.common.constants;

/**
 * Constants representing different naming placeholders
 */
public class NamingConstants {
    /**
     * Matches one character at a time, so with UNDERSCORE as the replacement the char literal 'a'
     * (toString "'a'") becomes "_a_".
     */
    public static final String REGEX_NON_ALPHANUMERIC = "[^a-zA-Z0-9]";
    public static final String UNDERSCORE = "_";
    /**
     * Holds space, both parentheses, dot, double quote, pipe and newline as one string.
     */
    public static final String SEPARATOR_CHARACTERS = " ().\"|\n";
    public static final String ANGLE_BRACKETS = "<>";
    public static final String CATCH_EXCEPTION_TAG = "catch-exception";
    public static final String TRUE = "True";
    public static final String FALSE = "False";
    public static final String WHEN = "When";
    public static final String NOT = "Not";
    public static final String IS = "Is";
    public static final String NULL = "null";
    public static final String THROWS = "Throws";
    public static final String AND = "And";
    public static final String TEST = "Test";
    public static final String BANG = "!";
    public static final String CATCH = "Catch";
    public static final String OR = "Or";
    public static final String ARRAY_BRACKETS = "[]";
    public static final String ARRAY = "Array";

    /**
     * Private constructor to prevent instantiation
     */
    private NamingConstants() {
    }

    public static final Integer MAX_LENGTH = 120;
}
