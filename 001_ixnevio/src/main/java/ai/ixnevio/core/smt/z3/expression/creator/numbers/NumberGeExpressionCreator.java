/*
 * Adds the solver constraint that the first numeric value is greater than or equal to the second.
 * The constraint is built over expressions that already carry type bounds for an unknown operand.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Expr;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class NumberGeExpressionCreator extends NumberBoundaryExpressionCreator {

  private final Value value1;
  private final Value value2;
  private final boolean booleanConstraint;

  public NumberGeExpressionCreator(Value value1, Value value2, boolean booleanConstraint) {
    this.value1 = value1;
    this.value2 = value2;
    this.booleanConstraint = booleanConstraint;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    // Building the expressions adds range bounds first, so the comparison is solved within the
    // operand's type limits.
    ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>> exprForValues = createExpressionsAndSetNumberBoundary(z3ContextManager, value1, value2);

    // Operands 5 and 5 satisfy this; booleanConstraint is passed unchanged with both values.
    z3ContextManager.addConstraintTryingFirst(value1, value2, z3ContextManager.getContext().mkGe(
        exprForValues.getKey(), exprForValues.getValue()), booleanConstraint);
    return true;
  }
}
