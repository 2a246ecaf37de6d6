/*
 * Relates the expected return to the cube root of the argument by stating the cube instead:
 * argument = return * return * return over reals. This form needs no cube-root operation in the
 * solver, and create always reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;

public class CbrtExpressionCreator implements ExpressionCreator {
  private final Value parameterValue;
  private final Value valueExpectedToBeReturned;

  public CbrtExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    this.parameterValue = parameterValue;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    RealExpr realExpr1 = z3ContextManager.createRealExpr(parameterValue);
    RealExpr realExpr2 = z3ContextManager.createRealExpr(valueExpectedToBeReturned);

    // Cubing is strictly increasing over the reals, so each argument has exactly one solution; for
    // example, argument -8 forces a return of -2.
    ArithExpr<RealSort> arithmeticExpr =
        z3ContextManager.getContext().mkMul(realExpr2, realExpr2, realExpr2);
    z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(realExpr1, arithmeticExpr));

    return true;
  }
}
