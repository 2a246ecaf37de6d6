/*
 * Supplies the arc cosine case to the shared one-parameter inverse base through three pieces:
 * Math.acos itself, bounds on the return expression, and an inverse step. Given a concrete return,
 * the inverse step fixes the argument by applying cosine to that return and then relates the
 * return expression to the concrete value through addRealEqualWithRange.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class AcosInverseExpressionCreator extends
    MathWithInverseOneParameterExpressionCreator {

  public AcosInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    super(parameterValue, valueExpectedToBeReturned);
  }

  @Override
  double callRealMethod(double doubleValue) {
    return Math.acos(doubleValue);
  }

  /**
   * Bounds the return to [0, π], the range of Math.acos, with π passed as the decimal text of
   * Math.PI.
   */
  @Override
  protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression) {
    Context context = z3ContextManager.getContext();
    z3ContextManager.addConstraint(context.mkGe(returnExpression, context.mkReal(0)));
    z3ContextManager.addConstraint(
        context.mkLe(returnExpression, context.mkReal(String.valueOf(Math.PI))));
  }

  @Override
  void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression, double valueReturned) {
    // Cosine is computed in double precision, so a return of Math.PI / 2 fixes the argument to a
    // tiny non-zero value rather than exactly 0.
    double cos = Math.cos(valueReturned);
    Context context = z3ContextManager.getContext();
    z3ContextManager.addConstraint(context.mkEq(parameterExpression,
        context.mkReal(String.valueOf(cos))));
    z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
  }

}
