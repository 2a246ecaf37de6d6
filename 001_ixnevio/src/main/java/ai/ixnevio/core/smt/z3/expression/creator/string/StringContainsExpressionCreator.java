/*
 * Models String.contains. When both strings are already known, the boolean answer is computed in
 * Java and set on the result value; otherwise a solver contains expression is registered as the
 * result's expression.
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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class StringContainsExpressionCreator implements ExpressionCreator {

    private final Value value1;
    private final Value value2;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (value1 == null || value2 == null) {
            return false;
        }
        // If either side is null, creation succeeds without touching the result value.
        if ((value1.getIxnevioType() == IxnevioType.NULL)
                || value2.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        // Example: "hello" and "ell" give true, while a null content on either side gives false
        // instead of an exception.
        if (value1.isFilled() && value2.isFilled()) {
            String s1 = (String) value1.getContentValue();
            String s2 = (String) value2.getContentValue();
            resultValue.setContent(RegularContent.create(s1 != null && s2 != null && s1.contains(s2)));
        } else {
            Context context = z3ContextManager.getContext();
            Expr<SeqSort<CharSort>> stringExpr1 = z3ContextManager.createStringExpr(value1);
            Expr<SeqSort<CharSort>> stringExpr2 = z3ContextManager.createStringExpr(value2);
            // The first argument is the string searched: the expression holds when stringExpr1
            // contains stringExpr2.
            BoolExpr containsExpr = context.mkContains(stringExpr1, stringExpr2);
            z3ContextManager.addResultPairToMap(containsExpr, resultValue);
        }
        return true;
    }
}
