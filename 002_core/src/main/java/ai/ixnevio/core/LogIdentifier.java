package ai.ixnevio.core;

/**
 * Enum containing the identifier for logging
 */
public enum LogIdentifier {
    Z3_EXPRESSION_ERROR,
    Z3_EXPRESSION_MISSING
}
