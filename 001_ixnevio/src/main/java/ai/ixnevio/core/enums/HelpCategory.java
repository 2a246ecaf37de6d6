/*
 * Lists the help request categories, each with its display text, and resolves a category back from
 * that text.
 */
package ai.ixnevio.core.enums;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum HelpCategory {

    BUG_REPORT("Report a bug"),
    ENHANCEMENT_REQUEST("Request an enhancement"),
    ACCOUNT_ISSUE("Account/License Issue"),
    OTHERS("Others");

    public final String description;

    /**
     * Matches the exact, case-sensitive text, so "Others" gives OTHERS. Any other value, including
     * null, gives null.
     */
    public static HelpCategory findHelpCategoryEnum(String value) {
        Optional<HelpCategory> helpCategory = Arrays.stream(values()).filter(v -> v.description.equals(value)).findFirst();
        return helpCategory.orElse(null);
    }

}
