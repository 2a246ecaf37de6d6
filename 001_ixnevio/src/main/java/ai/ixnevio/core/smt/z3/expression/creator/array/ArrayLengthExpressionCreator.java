/*
 * Models the array length instruction. A NULL array yields true with nothing recorded, and a
 * missing array, a non-ARRAY type or non-array suggested content yields false. Otherwise the
 * length comes from the suggested ArrayContent as a concrete number, or from the array's latest Z3
 * sequence expression as a symbolic length term.
 */
package ai.ixnevio.core.smt.z3.expression.creator.array;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

public class ArrayLengthExpressionCreator implements ExpressionCreator {

    private final Value arrayValue;
    private final Value resultValue;

    public ArrayLengthExpressionCreator(Value arrayValue, Value resultValue) {
        this.arrayValue = arrayValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (arrayValue == null){
            return false;
        }
        if (arrayValue.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        if (arrayValue.getIxnevioType() != IxnevioType.ARRAY) {
            return false;
        }
        if (arrayValue.getSuggestedContent() != null && !(arrayValue.getSuggestedContent() instanceof ArrayContent)) {
            return false;
        }
        if (arrayValue.getSuggestedContent() != null) {
            ArrayContent arrayContent = (ArrayContent) arrayValue.getSuggestedContent();
            // Counts the entries in the content's value map, so three stored entries give a
            // concrete length of 3.
            int size = arrayContent.getValues().size();
            resultValue.setContent(RegularContent.create(size));
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(arrayValue);

            // The latest expression already includes splices from earlier writes, which keep the
            // length unchanged, so the term matches the current array.
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            IntExpr intExpr = z3ContextManager.getContext().mkLength(listExpr1);
            z3ContextManager.addResultPairToMap(intExpr, resultValue);
        }
        return true;
    }
}
