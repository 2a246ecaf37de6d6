/*
 * Models List.lastIndexOf(Object), storing the index in resultValue, or -1 when the object is not
 * found. A concrete list is searched by value equality and then by matching uuid, keeping the last
 * match. A symbolic list is searched in its id records for the last index/value pair whose value
 * matches the object, and the result copies that pair's index Value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import java.util.List;
import java.util.Map;

public class ListLastIndexOfExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value objectValue;
    private final Value resultValue;


    public ListLastIndexOfExpressionCreator(Value listValue, Value objectValue, Value resultValue) {
        this.listValue = listValue;
        this.objectValue = objectValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        Boolean checkCondition;
        if ((checkCondition = ExpressionCreatorUtil.checkCollectionValueForExpression(listValue, z3ContextManager)) != null) {
            return checkCondition;
        }

        if (listValue.getSuggestedContent() != null) {
            treatFilledCase();
        }
        else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(listValue);
            Map.Entry<Integer, Value> entryOfPairAlreadyAdded =
                    sequenceValueExpressions.getLastEntryFromMapIdsValuesByValue(objectValue);

            if (entryOfPairAlreadyAdded == null) {
                // No recorded pair holds the object, so -1 is returned as a concrete value.
                resultValue.setContent(RegularContent.create(-1));
            }
            else {
                PairContent pc = (PairContent) entryOfPairAlreadyAdded.getValue().getContent();
                Value keyInPair = pc.getKey();
                // The key is the index Value stored with the pair, so the result follows the
                // solver's choice for that index.
                resultValue.copyWithCopySuggestedListener(keyInPair);
            }
        }
        return true;
    }

    /**
     * Finds the last position of objectValue in the concrete list and stores it in resultValue.
     */
    private void treatFilledCase() {

        CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
        List<Value> values = collectionContent.getValues();
        // The equality search is used only for a filled object. Example: for [a, b, a] and a
        // filled a, lastIndexOf gives 2.
        if (objectValue.isFilled() && values.contains(objectValue)) {
            int index = values.lastIndexOf(objectValue);
            resultValue.setContent(RegularContent.create(index));
        }
        else {
            // The loop has no break, so index ends at the last uuid match: matches at positions 0
            // and 2 give 2; a null uuid or no match gives -1.
            int index = -1;
            String uuid = objectValue.getUuid();
            if (uuid != null) {
                for (int i = 0; i < values.size(); i++) {
                    if (uuid.equals(values.get(i).getUuid())) {
                        index = i;
                    }
                }
            }
            resultValue.setContent(RegularContent.create(index));
        }
    }
}
