/*
 * Adds one solver constraint that ties the expected return value to the absolute value of a
 * numeric argument. It encodes this as an if-then-else over the arithmetic expressions that the
 * context manager builds from both values, and create always reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

public class AbsExpressionCreator implements ExpressionCreator {
  private final Value parameterValue;
  private final Value valueExpectedToBeReturned;

  public AbsExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    this.parameterValue = parameterValue;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    Expr<? extends ArithSort> expr1 = z3ContextManager.createNumberExpression(parameterValue);
    Expr<? extends ArithSort> returnExpr =
        z3ContextManager.createNumberExpression(valueExpectedToBeReturned);
    Context context = z3ContextManager.getContext();
    // For example, an argument of -3 fails the >= 0 test, so the else branch gives -3 * -1 = 3,
    // while zero and positive arguments pass through unchanged.
    z3ContextManager.addConstraint(
        context.mkEq(returnExpr,
            context.mkITE(context.mkGe(expr1, context.mkInt(0))
                , expr1,
                context.mkMul(expr1, context.mkInt(-1)))));
    return true;
  }
}
