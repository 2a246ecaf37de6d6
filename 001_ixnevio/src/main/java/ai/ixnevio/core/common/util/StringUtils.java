package ai.ixnevio.core.common.util;

import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

/**
 * String helpers for code generation. Null-safe like commons-lang3's StringUtils, whose rules they
 * follow. The members are declared static by hand, not through Lombok, so that callers may import
 * them statically.
 */
public final class StringUtils {

    private StringUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /** "name" gives "Name"; null and "" are returned as they are. */
    public static String capitalize(String str) {
        return org.apache.commons.lang3.StringUtils.capitalize(str);
    }

    /** "Name" gives "name"; null and "" are returned as they are. */
    public static String decapitalize(String str) {
        return org.apache.commons.lang3.StringUtils.uncapitalize(str);
    }

    /** True for null and "". */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.isEmpty();
    }

    /** False for null and "". */
    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    /** False for null, "" and whitespace only. */
    public static boolean isNotBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
    }

    /** Trims whitespace from both ends; null gives "". */
    public static String stripToEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.stripToEmpty(str);
    }

    /**
     * The text form of the object escaped for a Java literal: a newline comes out as the two
     * characters backslash and n, a quote as backslash and quote. Null gives null.
     */
    public static String escape(Object object) {
        return Objects.isNull(object) ? null : StringEscapeUtils.escapeJava(object.toString());
    }
}
