/*
 * Builds a map's entries from a flat argument list that alternates keys and values, storing them
 * as PAIR values in resultValue's suggested content; an empty list gives no entries, and create
 * always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class MapOfStaticExpressionCreator implements ExpressionCreator {

    private final List<Value> values;
    private final Value resultValue;

    public MapOfStaticExpressionCreator(List<Value> values, Value resultValue) {
        this.values = values;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (values.isEmpty()) {
            resultValue.setSuggestedContent(new CollectionContent(new ArrayList<>()));
        } else {
            // Item 2i is the key and item 2i+1 its value; with an odd count the last item is left
            // out, so five values give pairs from items (0,1) and (2,3).
            int n = values.size() / 2;
            List<Value> entries = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                entries.add(Value.builder().ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(values.get(2 * i), values.get(2 * i + 1)))
                        .build());
            }
            resultValue.setSuggestedContent(new CollectionContent(entries));
        }
        return true;
    }
}
