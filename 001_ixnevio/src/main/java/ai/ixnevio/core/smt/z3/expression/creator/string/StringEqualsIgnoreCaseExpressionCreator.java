/*
 * Models String.equalsIgnoreCase. If both sides are filled, the answer is computed in Java.
 * Otherwise each side gets a new BASIC value that a StringToLowerCaseExpressionCreator, registered
 * with the manager, links to it. The equality of the two lower-cased string expressions is then
 * paired with resultValue.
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

public class StringEqualsIgnoreCaseExpressionCreator implements ExpressionCreator {
  private final Value value1;
  private final Value value2;
  private final Value resultValue;

  public StringEqualsIgnoreCaseExpressionCreator(Value value1,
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
    // A NULL-typed receiver returns true with no result set; the argument's type is not checked.
    if (value1.getIxnevioType() == IxnevioType.NULL) {
      return true;
    }
    if (value1.isFilled() && value2.isFilled()) {
      String str1 = (String) value1.getContentValue();
      String str2 = (String) value2.getContentValue();
      // A null receiver gives false; "ABC" against "abc" gives true.
      resultValue.setContent(RegularContent.create(str1 != null && str1.equalsIgnoreCase(str2)));
    } else {
      Context context = z3ContextManager.getContext();

      // The derived value keeps value1's type and gets a suffixed uuid, e.g. "a1" becomes
      // "a1-lowerCase".
      Value value1ToLowerCase = Value.builder()
          .ixnevioType(IxnevioType.BASIC)
          .valueType(value1.getValueType())
          .uuid(value1.getUuid() + "-lowerCase")
          .build();
      // Both lower-casing creators are registered before the string expressions of the derived
      // values are taken below.
      z3ContextManager.createExpression(new StringToLowerCaseExpressionCreator(value1, value1ToLowerCase,
          StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_LOWER_CASE));
      Value value2ToLowerCase = Value.builder()
          .ixnevioType(IxnevioType.BASIC)
          .valueType(value2.getValueType())
          .uuid(value2.getUuid() + "-lowerCase")
          .build();
      z3ContextManager.createExpression(new StringToLowerCaseExpressionCreator(value2, value2ToLowerCase,
          StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_LOWER_CASE));

      Expr<SeqSort<CharSort>> str1Expr = z3ContextManager.createStringExpr(value1ToLowerCase);
      Expr<SeqSort<CharSort>> str2Expr = z3ContextManager.createStringExpr(value2ToLowerCase);

      // Comparing the lower-cased forms makes "ABC" and "abc" equal, since both become "abc".
      // Unlike the plain equals creator, null expressions are not checked here.
      BoolExpr boolExpr = context.mkEq(str1Expr, str2Expr);
      z3ContextManager.addResultPairToMap(boolExpr, resultValue);
    }

    return true;
  }

}
