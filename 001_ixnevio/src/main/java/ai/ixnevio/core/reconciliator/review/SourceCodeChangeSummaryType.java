/*
 * Kinds of change a test path can have between two class versions.
 */
package ai.ixnevio.core.reconciliator.review;

public enum SourceCodeChangeSummaryType {
    NEW,
    OBSOLETE,
    UPDATED,
    IDENTICAL
}
