/*
 * Computes add(element) on a collection that is not a set. When the shared check returns a
 * non-null answer, that answer ends the call. A list with suggested content gets the element
 * appended to its element list; a list that throws UnsupportedOperationException turns the result
 * into an exception value, and a java.lang.Object element takes the list's generic type. A
 * symbolic list gets the element registered as an id-tagged item at its current length, and its
 * expression is extended by a one-element sequence holding that id. The symbolic path always
 * yields true; the filled path yields true unless add throws.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class CollectionExceptSetAddExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value valueAdded;
    private final Value resultValue;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        Boolean b;
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) return b;

        listValue.changeObjectReturnedUsingReflection(null);

        if (listValue.getSuggestedContent() != null) {
            treatListFilledCase();
        } else {
            treatListUnfilledCase(z3ContextManager);
            resultValue.setContent(RegularContent.create(true));
        }
        return true;
    }

    /**
     * For a list of length 2, the element is paired with index 2, the length becomes 3, and the
     * element's map id is appended to the end of the sequence.
     */
    private void treatListUnfilledCase(Z3ContextManager z3ContextManager) {
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
        Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
        Context context = z3ContextManager.getContext();
        Value indexValue = ValueCreator.createValueInt(sequenceValueExpressions.getLength());
        Value pairValue = Value.builder()
                .ixnevioType(IxnevioType.PAIR)
                .content(new PairContent(indexValue, valueAdded))
                .build();
        sequenceValueExpressions.incrementLength();
        Integer idValue = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
        IntNum intNum = context.mkInt(idValue);
        // Concatenating a unit keeps the earlier ids in order, so contains and containsAll on this
        // list later see the new id.
        SeqExpr<IntSort> newListExpr1 = context.mkConcat(listExpr1, context.mkUnit(intNum));
        sequenceValueExpressions.setLastExpression(newListExpr1);
    }

    /**
     * Appends the element to the concrete list in place and sets the result itself; create does
     * not set it again on this path.
     */
    private void treatListFilledCase() {
        CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
        try {
            collectionContent.getValues().add(valueAdded);
        } catch (UnsupportedOperationException ex) {
            Value v = new Value(IxnevioType.EXCEPTION, ex.getClass().getCanonicalName());
            resultValue.copy(v);
            return;
        }
        //update value type
        if (Objects.equals(valueAdded.getValueType(), "java.lang.Object") && StringUtils.isNotBlank(listValue.getGenericValueType())) {
            valueAdded.setValueType(listValue.getGenericValueType());
        }
        valueAdded.valueUpdated();
        // Mirrors List.add, which reports true after a successful append.
        resultValue.setContent(RegularContent.create(true));
    }
}
