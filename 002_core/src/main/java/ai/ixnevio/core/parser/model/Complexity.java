/*
 * Grades a method's complexity as high, moderate or low, each with a display label.
 */
package ai.ixnevio.core.parser.model;

public enum Complexity {
    HIGH("High"),
    MODERATE("Moderate"),
    LOW("Low");
    private String description;

    Complexity(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
