/*
 * Models String.length by pairing the result value with the Z3 length of the receiver's string
 * term.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.SeqSort;

public class StringLengthExpressionCreator implements ExpressionCreator {
    private final Value value1;
    private final Value resultValue;

    public StringLengthExpressionCreator(final Value value1, final Value resultValue) {
        this.value1 = value1;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        if (value1 == null) {
            return false;
        }
        // A NULL receiver returns true but adds no constraint, leaving the length unconstrained.
        if (value1.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        // Receivers whose type TypeUtil.isString rejects are refused with false rather than
        // modelled.
        if (!TypeUtil.isString(value1.getValueType())) return false;
        Expr<SeqSort<CharSort>> stringExpr1 = z3ContextManager.createStringExpr(value1);
        // mkLength counts the characters of the string term, so "abc" gives 3 and "" gives 0.
        IntExpr intExpr = z3ContextManager.getContext().mkLength(stringExpr1);
        z3ContextManager.addResultPairToMap(intExpr, resultValue);
        return true;
    }
}
