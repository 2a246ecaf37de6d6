/*
 * Models String.equals. If both sides are filled, the answer is computed in Java. Otherwise an
 * equality of their string expressions is registered against resultValue. If resultValue already
 * holds a Boolean, that truth is asserted, and on true the content of a filled side is copied to
 * the other side.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.SeqSort;

public class StringEqualsExpressionCreator implements ExpressionCreator {
  private final Value value1;
  private final Value value2;
  private final Value resultValue;

  public StringEqualsExpressionCreator(Value value1,
                                       Value value2,
                                       Value resultValue) {
    this.value1 = value1;
    this.value2 = value2;
    this.resultValue = resultValue;
  }

  public boolean create(Z3ContextManager z3ContextManager) {

    if (value1 == null || value2 == null) {
      return false;
    }
    // Only the receiver's NULL type short-circuits, returning true with no result set; a
    // NULL-typed argument takes the normal path.
    if (value1.getIxnevioType() == IxnevioType.NULL) {
      return true;
    }

    if (value1.isFilled() && value2.isFilled()) {
      String str1 = (String) value1.getContentValue();
      String str2 = (String) value2.getContentValue();
      // A null receiver gives false, and a null argument gives false through equals.
      resultValue.setContent(RegularContent.create(str1 != null && str1.equals(str2)));
    } else {
      Context context = z3ContextManager.getContext();
      Expr<SeqSort<CharSort>> str1Expr = z3ContextManager.createStringExpr(value1);
      Expr<SeqSort<CharSort>> str2Expr = z3ContextManager.createStringExpr(value2);

      // Either expression can be null, in which case the creator fails.
      if (str1Expr == null || str2Expr == null) {
        return false;
      }

      BoolExpr boolExpr = context.mkEq(str1Expr, str2Expr);
      z3ContextManager.addResultPairToMap(boolExpr, resultValue);

      adjustValuesIfResultValueFilled(z3ContextManager);
    }

    return true;
  }

  /**
   * Does nothing unless the result is filled with a Boolean.
   */
  private void adjustValuesIfResultValueFilled(Z3ContextManager z3ContextManager) {
    if (!resultValue.isFilled() || !(resultValue.getContentValue() instanceof Boolean booleanValue)) {
      return;
    }

    // The known truth is asserted so the solver cannot choose the opposite.
    z3ContextManager.addConstraint(resultValue, booleanValue.booleanValue());

    if (Boolean.TRUE.equals(booleanValue)) {
      // value2 is the preferred source. When neither side is filled, or the result is false, no
      // content is copied. valueUpdated follows each copy.
      if (value2.isFilled()) {
        value1.setContent(value2.getContent());
        value1.valueUpdated();
      } else if (value1.isFilled()) {
        value2.setContent(value1.getContent());
        value2.valueUpdated();
      }
    }

  }

}
