/*
 * Help request categories, each with a display text that can be used to find it again.
 */
package ai.ixnevio.core.enums;

import java.util.Arrays;

public enum HelpCategory {
    BUG_REPORT("Report a bug"),
    ENHANCEMENT_REQUEST("Request an enhancement"),
    ACCOUNT_ISSUE("Account/License Issue"),
    OTHERS("Others");

    public final String description;

    /**
     * Exact, case-sensitive match on the display text. An unknown or null text returns null.
     */
    public static HelpCategory findHelpCategoryEnum(String description) {
        return Arrays.stream(HelpCategory.values())
                .filter(e -> e.description.equals(description))
                .findFirst()
                .orElse(null);
    }

    HelpCategory(String description) {
        this.description = description;
    }
}
