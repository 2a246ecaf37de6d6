/*
 * Produces the -1, 0 or 1 result of comparing two numeric values and stores it in the expected
 * return value. A NULL operand yields a NullPointerException instead. When both operands are
 * known, the result is computed directly. Otherwise a nested if-then-else expression is bound to
 * the return value, with type bounds on the unknown operand.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class NumberCompareExpressionCreator extends NumberBoundaryExpressionCreator {

  private final Value parameterValue1;
  private final Value parameterValue2;
  private final Value valueExpectedToBeReturned;

  public NumberCompareExpressionCreator(Value parameterValue1, Value parameterValue2,
      Value valueExpectedToBeReturned) {
    this.parameterValue1 = parameterValue1;
    this.parameterValue2 = parameterValue2;
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
  }

  @Override
  public boolean create(Z3ContextManager z3ContextManager) {
    // A missing operand reports failure without touching the return value.
    if (parameterValue1 == null || parameterValue2 == null) {
      return false;
    }

    // A NULL operand replaces the whole return value with an exception value rather than setting
    // numeric content.
    if (parameterValue1.getIxnevioType() == IxnevioType.NULL
        || parameterValue2.getIxnevioType() == IxnevioType.NULL) {
      Value v = new Value(IxnevioType.EXCEPTION, "java.lang.NullPointerException");
      valueExpectedToBeReturned.copy(v);
      return true;
    }

    if (parameterValue1.isFilled() && parameterValue2.isFilled()) {
      Number num1 = (Number) parameterValue1.getContentValue();
      Number num2 = (Number) parameterValue2.getContentValue();

      // With both operands known, two longs are compared exactly and other numbers as doubles.
      // For example, 3 against 7 gives -1 and 7 against 3 gives 1.
      if (num1 instanceof Long && num2 instanceof Long) {
        valueExpectedToBeReturned.setContent(RegularContent.create(Long.compare(num1.longValue(), num2.longValue())));
      } else if (num1.doubleValue() == num2.doubleValue()) {
        valueExpectedToBeReturned.setContent(RegularContent.create(0));
      } else if (num1.doubleValue() > num2.doubleValue()) {
        valueExpectedToBeReturned.setContent(RegularContent.create(1));
      } else {
        valueExpectedToBeReturned.setContent(RegularContent.create(-1));
      }

      return true;
    }

    // Also adds range constraints for the single unknown operand, if exactly one is unknown.
    ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>> exprForValues = createExpressionsAndSetNumberBoundary(z3ContextManager, parameterValue1, parameterValue2);

    Context context = z3ContextManager.getContext();
    IntExpr intExprP1 = context.mkInt(1);
    IntExpr intExprM1 = context.mkInt(-1);
    IntExpr intExpr0 = context.mkInt(0);

    // The first test decides 1 and the second decides -1, leaving 0 for equality: operands 5 and 2
    // give 1, and 2 and 5 give -1.
    Expr<IntSort> exprForReturn = context.mkITE(context.mkGt(exprForValues.getKey(), exprForValues.getValue()),
        intExprP1,
        context.mkITE(context.mkLt(exprForValues.getKey(), exprForValues.getValue()),
            intExprM1,
            intExpr0
        )
    );

    // Links the symbolic comparison result to the return value so its solved number can be read
    // back.
    z3ContextManager.addResultPairToMap(exprForReturn, valueExpectedToBeReturned);

    // Applies the boundary limits to the same pair of expressions again; when both operands are
    // unknown, nothing is added.
    addBoundaryConstraintLimits(z3ContextManager, parameterValue1, parameterValue2, exprForValues.getKey(), exprForValues.getValue());
    return true;
  }
}
