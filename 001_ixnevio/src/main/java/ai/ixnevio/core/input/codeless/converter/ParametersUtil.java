/*
 * Trims a trailing ", " separator from a builder.
 */
package ai.ixnevio.core.input.codeless.converter;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ParametersUtil {

    public static void removeTrailingCommaAndSpace(StringBuilder sb) {
        int length = sb.length();
        // Only builders longer than two characters are trimmed.
        if (length > 2 && sb.substring(length - 2).equals(", ")) {
            sb.setLength(length - 2);
        }
    }


}
