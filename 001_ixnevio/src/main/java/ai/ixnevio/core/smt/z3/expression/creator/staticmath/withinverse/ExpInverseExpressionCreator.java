/*
 * Supplies the exponential case to the shared one-parameter inverse base through Math.exp, a
 * strictly positive bound on the return, and an inverse step. Given a concrete return, the inverse
 * step fixes the argument to the natural log of that return.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class ExpInverseExpressionCreator extends
    MathWithInverseOneParameterExpressionCreator {

  public ExpInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    super(parameterValue, valueExpectedToBeReturned);
  }

  @Override
  double callRealMethod(double doubleValue) {
    return Math.exp(doubleValue);
  }

  @Override
  protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression) {
    Context context = z3ContextManager.getContext();
    // For example, a wanted return of -2 conflicts with this bound.
    z3ContextManager.addConstraint(context.mkGt(returnExpression, context.mkInt(0)));
  }

  @Override
  void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression, double valueReturned) {

    double log = Math.log(valueReturned);
    // A negative return, whose log is NaN, marks the expected return unsolvable.
    if (Double.isNaN(log)) {
      z3ContextManager.makeUnsolvable(getValueExpectedToBeReturned());
    } else {
      // Only a return of positive infinity has an infinite log, and clamping it to
      // Double.MAX_VALUE keeps the text passed to mkReal a finite number. For example, a return of
      // 1 fixes the argument to 0.
      log = log == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : log;
      Context context = z3ContextManager.getContext();
      z3ContextManager.addConstraint(context.mkEq(parameterExpression,
          context.mkReal(String.valueOf(log))));
      z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
  }
}
