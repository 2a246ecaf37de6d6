/*
 * Models taking a sub-list between a begin index and an end index. With suggested contents and
 * concrete indices, the result becomes a view over the given range or an IndexOutOfBoundsException
 * value. Otherwise the result gets its own Z3 sequence, extracted from the list's sequence and
 * sharing its pair ids, with constraints that keep the range inside the list.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListSubListExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value beginIndexValue;
    private final Value endIndexValue;
    private final Value resultValue;

    public ListSubListExpressionCreator(Value listValue,
            Value beginIndexValue,
            Value endIndexValue,
            Value resultValue) {
        this.listValue = listValue;
        this.beginIndexValue = beginIndexValue;
        this.endIndexValue = endIndexValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null answer from the shared collection check ends the call with that answer.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return b;
        }
        // Runs before either branch, so both concrete and symbolic results carry the list's
        // generic type when they have none.
        adjustGenericValueTypeIfNecessary();
        if (listValue.getSuggestedContent() != null && beginIndexValue.getContentValue() != null && endIndexValue.getContentValue() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            List<Value> values = collectionContent.getValues();
            int beginIndex = InstructionHandlerUtil.getIntegerFromContentValue(beginIndexValue.getContentValue());
            int endIndex = InstructionHandlerUtil.getIntegerFromContentValue(endIndexValue.getContentValue());
            // e.g. on three items, begin 1 and end 3 pass and give the last two, while begin 2 and
            // end 1 fail.
            if (beginIndex >= 0 && endIndex <= values.size() && beginIndex <= endIndex) {
                // subList returns a view backed by the source list, so the result holds the same
                // element objects.
                List<Value> newList = values.subList(beginIndex, endIndex);
                // The element type comes from the source list's first element, so an empty source
                // gives a null generic type even for an empty range.
                String genericType = values.isEmpty() ? null : values.get(0).getValueType();
                Value v = new Value(IxnevioType.COLLECTION, new CollectionContent(newList), "java.util.List", genericType);
                resultValue.copy(v);
            } else {
                Value v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                resultValue.copy(v);
            }
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();
            IntExpr intExprBegin = z3ContextManager.createIntExpr(beginIndexValue);
            if (!beginIndexValue.isFilled()) {
                z3ContextManager.addConstraint(context.mkGe(intExprBegin, context.mkInt(0)));
            }
            IntExpr intExprEnd = z3ContextManager.createIntExpr(endIndexValue);
            // The end index must not exceed the list's length, whether or not it is filled.
            z3ContextManager.addConstraint(context.mkLe(intExprEnd, z3ContextManager.getContext().mkLength(listExpr1)));

            // Added when either index is symbolic, so the extract length below cannot be negative.
            if (!beginIndexValue.isFilled() || !endIndexValue.isFilled()) {
                z3ContextManager.addConstraint(context.mkGe(intExprEnd, intExprBegin));
            }
            // The extract length is end minus begin; e.g. begin 1 and end 4 take three ids.
            ArithExpr<IntSort> lenToExtract = z3ContextManager.getContext().mkSub(intExprEnd, intExprBegin);
            SequenceValueExpressions resultValueExpressions = z3ContextManager.createSequenceValueExpressions(resultValue);
            // The extracted ids come from the list's sequence, so the result's expressions share
            // the list's related ids.
            sequenceValueExpressions.shareSameIdsRelated(resultValueExpressions);
            // When the begin and end values are equal the extract length is 0, so the result is
            // empty.
            SeqExpr<IntSort> newListExpr1 = context.mkExtract(listExpr1, intExprBegin, lenToExtract);
            // Only the result's sequence changes; the list's own last expression stays as it was.
            resultValueExpressions.setLastExpression(newListExpr1);
        }
        return true;
    }

    /**
     * Fills in the result's generic type from the list, leaving a result type that is already set
     * untouched.
     */
    private void adjustGenericValueTypeIfNecessary() {
        if (resultValue.getGenericValueType() == null && StringUtils.isNotBlank(listValue.getGenericValueType())) {
            resultValue.setGenericValueType(listValue.getGenericValueType());
        }
    }
}
