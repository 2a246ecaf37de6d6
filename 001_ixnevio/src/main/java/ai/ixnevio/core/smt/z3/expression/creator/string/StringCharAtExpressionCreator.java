/*
 * Models String.charAt by registering the solver's nth-character expression of the string at the
 * index as the result. Before that it bounds the index to 0 <= index < length; for a string of
 * length 3 the index is limited to 0, 1 or 2.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.SeqSort;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class StringCharAtExpressionCreator implements ExpressionCreator {

    private final Value value1;
    private final Value value2;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (value1 == null || value2 == null) {
            return false;
        }
        // A null string adds nothing and still reports success.
        if (value1.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        Expr<SeqSort<CharSort>> stringExpr1 = z3ContextManager.createStringExpr(value1);
        IntExpr intExpr = z3ContextManager.createIntExpr(value2);
        // If either operand cannot become an expression, creation fails before any constraint is
        // added.
        if (stringExpr1 == null || intExpr == null) {
            return false;
        }
        z3ContextManager.addConstraint(z3ContextManager.getContext().mkGe(intExpr, z3ContextManager.getContext().mkInt(0)));
        z3ContextManager.addConstraint(z3ContextManager.getContext().mkLt(intExpr, z3ContextManager.getContext().mkLength(stringExpr1)));
        Expr<CharSort> charSortExpr = z3ContextManager.getContext().mkNth(stringExpr1, intExpr);
        z3ContextManager.addResultPairToMap(charSortExpr, resultValue);
        return true;
    }
}
