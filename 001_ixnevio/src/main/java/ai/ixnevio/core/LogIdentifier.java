/*
 * Log categories; holds a single constant for Z3 expression errors.
 */
package ai.ixnevio.core;

public enum LogIdentifier {

    Z3_EXPRESSION_ERROR
}
