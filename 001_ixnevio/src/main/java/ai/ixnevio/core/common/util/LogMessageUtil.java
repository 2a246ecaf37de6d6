/*
 * Strips unwanted fragments from exception messages before they are logged.
 */
package ai.ixnevio.core.common.util;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public final class LogMessageUtil {
    /**
     * Null, empty or blank messages come back unchanged; each fragment is applied with replaceAll
     * and so is read as a regular expression, with removals running in argument order.
     */
    public static String sanitizeExceptionMessage(final String message, final String...toRemoveStrings) {
        if (StringUtils.isBlank(message)){
            return message;
        }

        String messageString = message;
        for (String toRemoveString : toRemoveStrings) {
            messageString = messageString.replaceAll(toRemoveString, "");
        }

        return messageString;
    }
}
