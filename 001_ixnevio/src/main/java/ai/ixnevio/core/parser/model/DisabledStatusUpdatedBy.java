/*
 * Marks whether a user or the system set a disabled status.
 */
package ai.ixnevio.core.parser.model;

public enum DisabledStatusUpdatedBy {
    USER,
    SYSTEM
}
