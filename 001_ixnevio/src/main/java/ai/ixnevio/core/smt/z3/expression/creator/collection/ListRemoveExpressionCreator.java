/*
 * Models removing a list element, either by int index or by object. When the list has suggested
 * content, the concrete element list is edited directly. Otherwise the list is a Z3 integer
 * sequence of pair ids, each id tied to an index/value pair registered with the context manager.
 * In that symbolic path the method finds or registers the pair being removed and constrains its
 * position where needed. It then replaces the id's first occurrence with an empty sequence, which
 * becomes the list's new last expression.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class ListRemoveExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value valueOrIndexRemoved;
    private final Value resultValue;

    public ListRemoveExpressionCreator(Value listValue,
            Value valueOrIndexRemoved,
            Value resultValue) {
        this.listValue = listValue;
        this.valueOrIndexRemoved = valueOrIndexRemoved;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null answer from the shared collection check ends the call with that answer before
        // anything else runs.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return b;
        }
        if (valueOrIndexRemoved == null) {
            return false;
        }
        listValue.changeObjectReturnedUsingReflection(null);
        // The argument's type picks the overload: a primitive int means removal by index, any
        // other type means removal by object.
        boolean isIndex = TypeUtil.isPrimitiveInt(valueOrIndexRemoved.getValueType());
        if (listValue.getSuggestedContent() != null) {
            CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
            List<Value> values = collectionContent.getValues();
            if (isIndex) {
                int index = InstructionHandlerUtil.getIntegerFromContentValue(valueOrIndexRemoved.getContentValue());
                Value v;
                // An out-of-range index turns the result into an IndexOutOfBoundsException value
                // instead of throwing, e.g. index 3 on two items.
                if (index >= 0 && index < values.size()) {
                    v = values.remove(index);
                } else {
                    v = new Value(IxnevioType.EXCEPTION, "java.lang.IndexOutOfBoundsException");
                }
                resultValue.copy(v);
            } else {
                // Relies on Value equality; only the first equal element is removed, and the
                // result records whether one was found.
                boolean removed = values.remove(valueOrIndexRemoved);
                resultValue.setContent(RegularContent.create(removed));
            }
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            Context context = z3ContextManager.getContext();
            Value indexValue = valueOrIndexRemoved;
            Integer idValuePair;
            // A known length of 0 means no item of this list is tracked yet, so the removed
            // element is placed at index 0 and the list must be non-empty for that to hold.
            if (sequenceValueExpressions.getLength() == 0) {
                Value pairValueToAdd;
                if (isIndex) {
                    // For index removal the result value itself is stored in the pair, so the
                    // removed element and the returned one are the same value object.
                    pairValueToAdd = resultValue;
                } else {
                    pairValueToAdd = valueOrIndexRemoved;
                    adjustGenericValueTypeIfNecessary(pairValueToAdd);
                }
                // The pair is keyed by a new constant 0 rather than by the argument, matching the
                // index 0 constrained below.
                indexValue = new Value(IxnevioType.BASIC, RegularContent.create(Integer.valueOf(0)), "int");
                Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(indexValue, pairValueToAdd)).build();
                idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                IntNum intNumPair = context.mkInt(idValuePair);
                IntNum indexExpression = context.mkInt(0);
                z3ContextManager.addConstraint(context.mkLt(indexExpression, context.mkLength(listExpr1)));
                Expr<IntSort> intSortExpr = context.mkNth(listExpr1, indexExpression);
                z3ContextManager.addConstraint(context.mkEq(intSortExpr, intNumPair));
                // Object removal here always answers true, since the constraints force the
                // object's pair to be at index 0 of the list.
                if (!isIndex) {
                    resultValue.setContent(RegularContent.create(true));
                }
            } else {
                if (isIndex) {
                    // An earlier pair with the same index value is reused so both operations refer
                    // to the same sequence element, and its value becomes the result.
                    Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(indexValue);
                    if (entryOfPairAlreadyAdded == null) {
                        Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(indexValue, resultValue)).build();
                        idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                    } else {
                        idValuePair = entryOfPairAlreadyAdded.getKey();
                        Value valueInPair = ((PairContent) entryOfPairAlreadyAdded.getValue().getContent()).getValue();
                        resultValue.copyWithCopySuggestedListener(valueInPair);
                    }
                } else {
                    // Object removal reuses the first pair holding an equal value and answers
                    // true; with no match nothing is removed and the answer is false. The pair
                    // then registered holds NULL on both sides: it only gives the id for the
                    // replace below and matches no later lookup by index or value.
                    Map.Entry<Integer, Value> entryOfPairAlreadyAdded = sequenceValueExpressions.getFirstEntryFromMapIdsValuesByValue(valueOrIndexRemoved);
                    if (entryOfPairAlreadyAdded == null) {
                        Value nullValue = Value.builder().ixnevioType(IxnevioType.NULL).build();
                        Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(nullValue, nullValue)).build();
                        idValuePair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                        resultValue.setContent(RegularContent.create(false));
                    } else {
                        idValuePair = entryOfPairAlreadyAdded.getKey();
                        resultValue.setContent(RegularContent.create(true));
                    }
                }
                // The known length shrinks by one whichever branch ran, including object removal
                // with no match.
                sequenceValueExpressions.decrementLength();
            }
            // Removal is expressed as replacing the pair id's unit sequence with this zero-length
            // constant; Z3 replaces only the first occurrence, so ids [7, 9, 7] with id 7 become
            // [9, 7].
            Expr<SeqSort<IntSort>> intSequenceEmpty = z3ContextManager.createZ3Const(listValue.getUuid() + "Empty",
                    context.mkSeqSort(context.getIntSort()));
            z3ContextManager.addConstraint(context.mkEq(context.mkLength(intSequenceEmpty), context.mkInt(0)));
            IntNum intNumPair = context.mkInt(idValuePair);
            SeqExpr<IntSort> newListExpr1 = z3ContextManager.getContext().mkReplace(listExpr1, context.mkUnit(intNumPair), intSequenceEmpty);
            // Later operations on this list read this new expression as its current contents.
            sequenceValueExpressions.setLastExpression(newListExpr1);
        }
        return true;
    }

    /**
     * Used only for object removal on a list with no tracked items: a plain java.lang.Object
     * argument without a generic type takes the class and generic parts split from the list's
     * generic type, so the stored pair carries the element type.
     */
    private void adjustGenericValueTypeIfNecessary(Value pairValue) {
        if ("java.lang.Object".equals(pairValue.getValueType()) && pairValue.getGenericValueType() == null &&
                StringUtils.isNotBlank(listValue.getGenericValueType())) {
            ImmutablePair<String, String> typeKeyPair = ClassUtil.extractClassAndGeneric(listValue.getGenericValueType());
            pairValue.setValueType(typeKeyPair.getLeft());
            pairValue.setGenericValueType(typeKeyPair.getRight());
        }
    }
}
