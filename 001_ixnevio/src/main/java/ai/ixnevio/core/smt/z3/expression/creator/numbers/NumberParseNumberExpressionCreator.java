/*
 * Models parsing a string into a number of the expected return type. A known NULL string yields a
 * NumberFormatException. Unparsable text makes create fail, and other text is parsed directly. An
 * unknown string gets constraints from the shared utility; for integer returns it is also tied to
 * the result through Z3's string-to-integer conversion. Floating-point returns set
 * isNecessaryMoreCheck, and the two later check methods then use a solved model. The second check
 * pins the return to the model's number and the string to its text. The third pins the string to
 * the canonical text of its parsed number and the return to that number.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import org.apache.commons.lang3.math.NumberUtils;

public class NumberParseNumberExpressionCreator implements MoreCheckExpressionCreator {

  private final Value parameterValue;
  private final Value valueExpectedToBeReturned;
  /**
   * Set only by create, only for floating-point return types, and never cleared afterwards.
   */
  private boolean isNecessaryMoreCheck;

  public NumberParseNumberExpressionCreator(Value parameterValue, Value valueExpectedToBeReturned) {
    this.parameterValue = parameterValue;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    if (parameterValue.isFilled()) {
      if (parameterValue.getIxnevioType() == IxnevioType.NULL) {
        Value v = new Value(IxnevioType.EXCEPTION, "java.lang.NumberFormatException");
        valueExpectedToBeReturned.copy(v);
      } else {
        String s = parameterValue.getContentValueToString();
        // Text that NumberUtils does not accept as parsable makes this creator report failure.
        if (!NumberUtils.isParsable(s)) {
          return false;
        }
        Number num = ExpressionCreatorUtil.getCorrectNumberValueFromString(valueExpectedToBeReturned.getValueType(), s);
        valueExpectedToBeReturned.setContent(RegularContent.create(num));
      }
    } else {
      Context context = z3ContextManager.getContext();

      Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExpr(parameterValue);
      Expr<? extends Sort> expressionForReturn = z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);

      // Applied for every return type, before deciding how the string and result are linked.
      ExpressionCreatorUtil.addStringConstraintToContainsJustNumber(z3ContextManager, valueExpectedToBeReturned.getValueType(), stringExpr);

      // Z3's string-to-integer conversion only produces integers, so floating-point results get no
      // direct link here and rely on the later checks.
      if (TypeUtil.isFloatingPoint(valueExpectedToBeReturned.getValueType())) {
        isNecessaryMoreCheck = true;
      } else {
        Expr<? extends Sort> expressionForParameter = context.stringToInt(stringExpr);
        z3ContextManager.addConstraint(context.mkEq(expressionForParameter, expressionForReturn));
      }
    }
    return true;
  }

  @Override
  public boolean isNecessaryMoreCheck() {
    return isNecessaryMoreCheck;
  }

  @Override
  public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
    Context context = z3ContextManager.getContext();

    Expr<? extends Sort> expressionForReturn = z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);
    // Model completion yields a concrete value even when the solver left the return unconstrained.
    Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForReturn, true);
    Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);

    Value returnValueCopy = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, valueReturned);
    // Fixes the return to the model's number; a model value of 2.5 pins the return to 2.5 and the
    // string to "2.5" via String.valueOf.
    z3ContextManager.addConstraint(context.mkEq(expressionForReturn,
        z3ContextManager.createExpressionForValue(returnValueCopy, false)));

    Expr<? extends Sort> parameterExpression = z3ContextManager.createExpressionForValue(parameterValue);

    // Without an expression for the input string, only the return value is pinned.
    if (parameterExpression != null) {
      Value newParameterValue = ExpressionCreatorUtil.copyValue(parameterValue, String.valueOf(valueReturned));
      z3ContextManager.addConstraint(context.mkEq(parameterExpression,
          z3ContextManager.createExpressionForValue(newParameterValue, false)));
    }
  }

  @Override
  public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
    Context context = z3ContextManager.getContext();

    Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(parameterValue);
    Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
    Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);

    // Parses the model's string as the return type and uses that number's toString; if it yields a
    // Double of 1.5 from "1.50", the string is pinned to "1.5".
    Number num = ExpressionCreatorUtil.getCorrectNumberValueFromString(valueExpectedToBeReturned.getValueType(), (String) valueReturned);
    valueReturned = num.toString();

    Value parameterCopy = ExpressionCreatorUtil.copyValue(parameterValue, valueReturned);
    z3ContextManager.addConstraint(context.mkEq(expressionForValue,
        z3ContextManager.createExpressionForValue(parameterCopy, false)));

    Expr<? extends Sort> returnExpression = z3ContextManager.createExpressionForValue(valueExpectedToBeReturned);

    // The return is pinned to the same parsed number only when it has an expression.
    if (returnExpression != null) {
      Value newReturnValue = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, num);
      z3ContextManager.addConstraint(context.mkEq(returnExpression, z3ContextManager.createExpressionForValue(newReturnValue, false)));
    }
  }

}
