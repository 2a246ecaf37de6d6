/*
 * Supplies the arc sine case to the shared one-parameter inverse base through three pieces:
 * Math.asin itself, bounds on the return expression, and an inverse step. Given a concrete return,
 * the inverse step fixes the argument by applying sine to that return and then relates the return
 * expression to the concrete value through addRealEqualWithRange.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class AsinInverseExpressionCreator extends
    MathWithInverseOneParameterExpressionCreator {

  public AsinInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    super(parameterValue, valueExpectedToBeReturned);
  }

  @Override
  double callRealMethod(double doubleValue) {
    return Math.asin(doubleValue);
  }

  /**
   * Bounds the return to [-π/2, π/2], the range of Math.asin, with both ends passed as the decimal
   * text of half of Math.PI.
   */
  @Override
  protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression) {
    Context context = z3ContextManager.getContext();
    z3ContextManager.addConstraint(
        context.mkGe(returnExpression, context.mkReal(String.valueOf(-Math.PI / 2))));
    z3ContextManager.addConstraint(
        context.mkLe(returnExpression, context.mkReal(String.valueOf(Math.PI / 2))));
  }

  @Override
  void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression, double valueReturned) {
    // For example, a return of 0 fixes the argument to 0; in general the argument is the double
    // result of Math.sin, exact only as far as double rounding allows.
    double sin = Math.sin(valueReturned);
    Context context = z3ContextManager.getContext();
    z3ContextManager.addConstraint(context.mkEq(parameterExpression,
        context.mkReal(String.valueOf(sin))));
    z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
  }

}
