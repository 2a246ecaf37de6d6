/*
 * Models List.indexOf(Object), storing the index in resultValue, or -1 when the object is not
 * found. A concrete list is searched first by value equality and then by matching uuid, keeping
 * the first match. A symbolic list is searched in its id records for the first index/value pair
 * whose value matches the object, and the result copies that pair's index Value.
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

public class ListIndexOfExpressionCreator implements ExpressionCreator {

    private final Value listValue;
    private final Value objectValue;
    private final Value resultValue;


    public ListIndexOfExpressionCreator(Value listValue, Value objectValue, Value resultValue) {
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
                        sequenceValueExpressions.getFirstEntryFromMapIdsValuesByValue(objectValue);

            if (entryOfPairAlreadyAdded == null) {
                // No recorded pair holds the object, so -1 is returned as a concrete value.
                resultValue.setContent(RegularContent.create(-1));
            }
            else {
                PairContent pc = (PairContent) entryOfPairAlreadyAdded.getValue().getContent();
                Value keyInPair = pc.getKey();
                // Copying the key makes the result the same index Value that the earlier get or
                // add recorded, so it follows whatever the solver picks for it.
                resultValue.copyWithCopySuggestedListener(keyInPair);
            }
        }
        return true;
    }

    /**
     * Finds the first position of objectValue in the concrete list and stores it in resultValue.
     */
    private void treatFilledCase() {

        CollectionContent collectionContent = (CollectionContent) listValue.getSuggestedContent();
        List<Value> values = collectionContent.getValues();
        // The equality search is used only for a filled object. Example: for [a, b, a] and a
        // filled a, the index is 0.
        if (objectValue.isFilled() && values.contains(objectValue)) {
            int index = values.indexOf(objectValue);
            resultValue.setContent(RegularContent.create(index));
        }
        else {
            // Fallback by identity: the first element whose uuid equals the object's uuid; a null
            // uuid leaves the result at -1.
            int index = -1;
            String uuid = objectValue.getUuid();
            if (uuid != null) {
                for (int i = 0; i < values.size(); i++) {
                    if (uuid.equals(values.get(i).getUuid())) {
                        index = i;
                        break;
                    }
                }
            }
            resultValue.setContent(RegularContent.create(index));
        }
    }
}
