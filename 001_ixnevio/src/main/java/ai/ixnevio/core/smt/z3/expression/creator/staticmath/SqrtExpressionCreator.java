/*
 * Relates the expected return to the square root of the argument by squaring instead: argument =
 * return * return over reals. A lower bound then selects the non-negative root, and create always
 * reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;

public class SqrtExpressionCreator implements ExpressionCreator {
  private final Value parameterValue;
  private final Value valueExpectedToBeReturned;

  public SqrtExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    this.parameterValue = parameterValue;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    RealExpr realExpr1 = z3ContextManager.createRealExpr(parameterValue);
    RealExpr realExpr2 = z3ContextManager.createRealExpr(valueExpectedToBeReturned);
    ArithExpr<RealSort> arithmeticExpr1 =
        z3ContextManager.getContext().mkMul(realExpr2, realExpr2);
    z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(realExpr1, arithmeticExpr1));
    // Squaring alone admits both roots, so argument 9 would allow 3 or -3; requiring return >= 0
    // leaves 3, and a negative argument has no real solution.
    z3ContextManager.addConstraint(
        z3ContextManager.getContext().mkGe(realExpr2, z3ContextManager.getContext().mkReal(0)));
    return true;
  }
}
