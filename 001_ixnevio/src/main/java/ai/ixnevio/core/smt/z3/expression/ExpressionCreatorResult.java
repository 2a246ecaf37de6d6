/*
 * Immutable flag telling whether an expression creator could be created.
 */
package ai.ixnevio.core.smt.z3.expression;

public record ExpressionCreatorResult(boolean couldCreateExpressionCreator) {
}
