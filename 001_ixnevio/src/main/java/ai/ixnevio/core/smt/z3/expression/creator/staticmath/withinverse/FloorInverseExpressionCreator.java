/*
 * Supplies the floor case to the integer-range inverse base through Math.floor and an inverse
 * step. Given a concrete integral return, that step confines the argument to the half-open
 * interval whose floor is that return.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.RealExpr;

public class FloorInverseExpressionCreator extends
    IntRangeInverseExpressionCreator {

  public FloorInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    super(parameterValue, valueExpectedToBeReturned);
  }

  @Override
  double callRealMethod(double doubleValue) {
    return Math.floor(doubleValue);
  }

  @Override
  void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression, double valueReturned) {
    // The cast truncates the double return; for example, a return of 3.0 gives argument >= 3 and
    // argument < 4, that is [3, 4).
    long val = (long) valueReturned;

    Context context = z3ContextManager.getContext();
    z3ContextManager.addConstraint(context.mkLt(parameterExpression, context.mkInt(val + 1)));
    z3ContextManager.addConstraint(context.mkGe(parameterExpression, context.mkInt(val)));
    z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
  }

}
