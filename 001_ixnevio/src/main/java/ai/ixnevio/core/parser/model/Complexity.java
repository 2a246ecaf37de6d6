/*
 * Three complexity levels, each carrying a capitalised display label read through its getter.
 */
package ai.ixnevio.core.parser.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Complexity {
    HIGH("High"),
    MODERATE("Moderate"),
    LOW("Low");

    private String description;
}
