/*
 * Supplies the cosine case to the shared one-parameter inverse base through Math.cos, bounds of
 * [-1, 1] on the return, and an inverse step. Given a concrete return, the inverse step describes
 * every matching argument as its arc cosine plus whole turns. Because cosine repeats and is even,
 * that step uses a fresh integer unknown and two alternatives instead of one fixed argument.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import java.util.Random;

public class CosInverseExpressionCreator extends
    MathWithInverseOneParameterExpressionCreator {
  /**
   * This field is used only to suffix the multiplier constant's name, so separate inverse steps
   * normally get separate integer unknowns instead of sharing one.
   */
  private final Random random = new Random();

  public CosInverseExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    super(parameterValue, valueExpectedToBeReturned);
  }

  @Override
  double callRealMethod(double doubleValue) {
    return Math.cos(doubleValue);
  }

  @Override
  protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression) {
    Context context = z3ContextManager.getContext();
    // The return cannot leave [-1, 1]; a wanted return of 1.5 therefore makes these bounds
    // unsatisfiable.
    z3ContextManager.addConstraint(context.mkLe(returnExpression, context.mkInt(1)));
    z3ContextManager.addConstraint(
        context.mkGe(returnExpression, context.mkInt(-1)));
  }

  @Override
  void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression,
      RealExpr returnExpression, double valueReturned) {
    double acos = Math.acos(valueReturned);

    // A return outside [-1, 1], where acos gives NaN, marks the expected return unsolvable.
    if (Double.isNaN(acos)) {
      z3ContextManager.makeUnsolvable(getValueExpectedToBeReturned());
    } else {
      Context context = z3ContextManager.getContext();
      // This sets parameter = ±acos(return) + 2π·k for an integer k. For example, return 1 allows
      // 0, 2π, -2π and so on.
      IntExpr multiplier = z3ContextManager.createZ3IntConst("multiplier" + random.nextInt());
      z3ContextManager.addConstraint(context.mkOr(
          context.mkEq(parameterExpression,
              context.mkAdd(context.mkReal(String.valueOf(acos)),
                  context.mkMul(multiplier, context.mkReal(String.valueOf(2 * Math.PI))))),
          context.mkEq(parameterExpression,
              context.mkAdd(context.mkUnaryMinus(context.mkReal(String.valueOf(acos))),
                  context.mkMul(multiplier, context.mkReal(String.valueOf(2 * Math.PI)))))));
      // Both alternatives share one multiplier; afterwards the return expression is tied to the
      // concrete value through addRealEqualWithRange.
      z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
    }
  }

}
