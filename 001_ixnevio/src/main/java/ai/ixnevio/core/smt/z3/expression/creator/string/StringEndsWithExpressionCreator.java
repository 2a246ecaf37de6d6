/*
 * Models whether one string ends with another. If both operands are filled, the answer is computed
 * in Java and written into resultValue. Otherwise it builds a Z3 boolean stating that the last
 * len(s2) characters of s1 equal s2, and hands that boolean to the manager paired with
 * resultValue.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

public class StringEndsWithExpressionCreator implements ExpressionCreator {
  private final Value stringValue;
  private final Value stringValue2;
  private final Value resultValue;

  public StringEndsWithExpressionCreator(Value stringValue,
                                         Value stringValue2,
                                         Value resultValue) {
    this.stringValue = stringValue;
    this.stringValue2 = stringValue2;
    this.resultValue = resultValue;
  }

  public boolean create(Z3ContextManager z3ContextManager) {

    // Missing operands fail; a NULL-typed operand returns true and leaves the result unset.
    if (stringValue == null || stringValue2 == null) {
      return false;
    }
    if (stringValue.getIxnevioType() == IxnevioType.NULL ||
        stringValue2.getIxnevioType() == IxnevioType.NULL) {
      return true;
    }

    if (stringValue.isFilled() && stringValue2.isFilled()) {
      String s1 = (String) stringValue.getContentValue();
      String s2 = (String) stringValue2.getContentValue();

      // Null contents give false; "hello" and "lo" give true.
      resultValue.setContent(RegularContent.create(s1 != null && s2 != null && s1.endsWith(s2)));
    } else {
      Context context = z3ContextManager.getContext();

      Expr<SeqSort<CharSort>> str1Expr = z3ContextManager.createStringExpr(stringValue);
      Expr<SeqSort<CharSort>> str2Expr = z3ContextManager.createStringExpr(stringValue2);

      IntNum zeroExpression = context.mkInt(0);
      IntExpr intExprLength = context.mkLength(str1Expr);
      // from = len1 - len2, and lenToExtract = len1 - from, which equals len2. For "hello" and
      // "lo": from is 3, two characters are extracted, giving "lo".
      ArithExpr<IntSort> intExprFrom = context.mkSub(intExprLength, context.mkLength(str2Expr));
      ArithExpr<IntSort> lenToExtract = z3ContextManager.getContext().mkSub(intExprLength, intExprFrom);

      // to avoid error when from is greater than str1Expr.length
      z3ContextManager.addConstraint(context.mkGe(intExprFrom, zeroExpression));
      // These bounds are added apart from boolExpr, so they hold in any model regardless of the
      // result.
      z3ContextManager.addConstraint(context.mkLe(intExprFrom, context.mkLength(str1Expr)));

      Expr<SeqSort<CharSort>> newStringExpr1 = context.mkExtract(str1Expr, intExprFrom, lenToExtract);
      BoolExpr boolExpr = context.mkEq(str2Expr, newStringExpr1);

      // The boolean is not asserted here; the manager associates it with resultValue.
      z3ContextManager.addResultPairToMap(boolExpr, resultValue);
    }

    return true;
  }

}
