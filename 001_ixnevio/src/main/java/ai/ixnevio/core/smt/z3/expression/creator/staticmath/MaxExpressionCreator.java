/*
 * Adds one constraint that makes the expected return equal to the larger of two numeric arguments.
 * It uses an if-then-else on their arithmetic expressions, and create always reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

public class MaxExpressionCreator implements ExpressionCreator {
  private final Value parameterValue1;
  private final Value parameterValue2;
  private final Value valueExpectedToBeReturned;

  public MaxExpressionCreator(Value parameterValue1, Value parameterValue2,
      Value valueExpectedToBeReturned) {
    this.parameterValue1 = parameterValue1;
    this.parameterValue2 = parameterValue2;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    Expr<? extends ArithSort> expr1 = z3ContextManager.createNumberExpression(parameterValue1);
    Expr<? extends ArithSort> expr2 = z3ContextManager.createNumberExpression(parameterValue2);
    Expr<? extends ArithSort> returnExpr =
        z3ContextManager.createNumberExpression(valueExpectedToBeReturned);
    Context context = z3ContextManager.getContext();
    // The >= test picks the first argument on ties, which gives the same value anyway; for
    // example, arguments 4 and 7 fail the test, so the return must equal 7.
    z3ContextManager.addConstraint(
        context.mkEq(returnExpr, context.mkITE(context.mkGe(expr1, expr2), expr1, expr2)));
    return true;
  }
}
