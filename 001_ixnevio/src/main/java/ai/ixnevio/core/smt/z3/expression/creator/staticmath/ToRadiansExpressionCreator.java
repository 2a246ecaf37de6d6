/*
 * Relates the argument and the expected return through a single constant factor over reals:
 * argument = return * MathUtil.RADIANS_TO_DEGREES. This keeps the constraint linear, so either
 * side can be solved from the other, and create always reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.MathUtil;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;

public class ToRadiansExpressionCreator implements ExpressionCreator {
  private final Value parameterValue;
  private final Value valueExpectedToBeReturned;

  public ToRadiansExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    this.parameterValue = parameterValue;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    RealExpr realExpr1 = z3ContextManager.createRealExpr(parameterValue);
    RealExpr realExpr2 = z3ContextManager.createRealExpr(valueExpectedToBeReturned);
    // The constant goes through String.valueOf, so mkReal receives the double's decimal text,
    // which the solver reads as an exact rational.
    ArithExpr<RealSort> arithmeticExpr = z3ContextManager.getContext().mkMul(realExpr2,
        z3ContextManager.getContext().mkReal(String.valueOf(MathUtil.RADIANS_TO_DEGREES)));
    z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(realExpr1, arithmeticExpr));
    return true;
  }
}
