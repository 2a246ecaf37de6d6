/*
 * Two constants that separate class-level test generation from method-level test generation.
 */
package ai.ixnevio.core.facade;

public enum TestGenerationStrategyType {
    CLASS_LEVEL,
    METHOD_LEVEL
}
