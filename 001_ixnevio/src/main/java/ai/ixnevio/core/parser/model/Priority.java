package ai.ixnevio.core.parser.model;

/**
 * How important it is to test a path, e.g. from the number of lines of code it covers
 * (LinesOfCodeWeightConfig).
 */
public enum Priority {
    LOW,
    MODERATE,
    HIGH
}
