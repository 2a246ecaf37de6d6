/*
 * Enumerates the two class model creation strategy kinds, DEFAULT and MULTITHREADED.
 */
package ai.ixnevio.core.parser;

public enum ClassModelCreationStrategyType {
    DEFAULT, MULTITHREADED
}
