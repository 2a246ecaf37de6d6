/*
 * isChanged counts ADDED as well as CHANGED, but not SAME or DELETED.
 */
package ai.ixnevio.core.facade;

public enum TestMethodStatus {
    ADDED, DELETED, SAME, CHANGED;

    public boolean isChanged() {
        return this == CHANGED || this == ADDED;
    }
}
