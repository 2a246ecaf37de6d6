/*
 * Groups a flat list of values into PAIR values and stores them on the target as collection
 * suggested content. The element at each even position is a key and the element after it is that
 * key's value. An empty list gives an empty collection.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class ListToPairsExpressionCreator implements ExpressionCreator {
    private final List<Value> valueList;
    private final Value targetValue;

    public ListToPairsExpressionCreator(List<Value> valueList, Value targetValue) {
        this.valueList = valueList;
        this.targetValue = targetValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (this.valueList.isEmpty()) {
            this.targetValue.setSuggestedContent(new CollectionContent(new ArrayList<>()));
        } else {
            // consecutive elements form key/value pairs
            int pairsAmount = this.valueList.size() / 2;
            List<Value> values = new ArrayList<>();
            for (int i =0; i < pairsAmount; i++){
                PairContent pairContent = new PairContent(valueList.get(i * 2), valueList.get(i * 2 + 1));
                // The new pair values carry only type and content, with no id or value type.
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(pairContent)
                        .build();
                values.add(pairValue);
            }
            this.targetValue.setSuggestedContent(new CollectionContent(values));
        }
        // This always returns true, whether or not any pairs were built.
        return true;
    }
}
