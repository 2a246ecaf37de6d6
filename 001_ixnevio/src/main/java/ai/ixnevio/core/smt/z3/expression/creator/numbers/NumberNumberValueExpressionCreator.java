/*
 * Makes the expected return value equal to a numeric value. A known number is converted and stored
 * directly. An unknown one is tied to the return by an equality constraint for the solver.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

public class NumberNumberValueExpressionCreator implements ExpressionCreator {

  private final Value numberValue;
  private final Value valueExpectedToBeReturned;

  public NumberNumberValueExpressionCreator(Value numberValue, Value valueExpectedToBeReturned) {
    this.numberValue = numberValue;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    if (numberValue.isFilled()) {
      // A filled NULL value leaves the return value untouched and still reports success.
      if (numberValue.getIxnevioType() == IxnevioType.NULL) {
        return true;
      }

      // Conversion uses the return's declared type, so the stored content follows that type rather
      // than the source value's.
      Number num = ExpressionCreatorUtil.convertValueToType(valueExpectedToBeReturned.getValueType(), numberValue);
      valueExpectedToBeReturned.setContent(RegularContent.create(num));
    } else {
      Expr<? extends ArithSort> parameterExpression = z3ContextManager.createNumberExpression(
          numberValue);
      Expr<? extends Sort> returnExpression = z3ContextManager.createNumberExprForReturn(valueExpectedToBeReturned);

      // With the input unknown, the solver must pick equal values for the input and return
      // expressions.
      z3ContextManager.addConstraint(
          z3ContextManager.getContext().mkEq(parameterExpression, returnExpression)
      );
    }
    return true;
  }

}
