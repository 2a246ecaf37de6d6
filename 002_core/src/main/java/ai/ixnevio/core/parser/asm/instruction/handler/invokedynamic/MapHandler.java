/*
 * Models map by collecting each element's mapped value, the right side of each pair, into a new
 * List value set as the result's stream, in element order.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class MapHandler extends BaseStreamHandler {

    @Override
    protected boolean applyPairs(MethodExecutionState methodExecutionState, Value result, List<Pair<Value, Value>> pairs) {
        Value newValue = methodExecutionState.getValueCreator().createNewValue("java.util.List",null,null,null, null);
        CollectionContent collectionContent = new CollectionContent(pairs.stream().map(Pair::getRight).toList());
        newValue.setSuggestedContent(collectionContent);
        StreamContent streamContent = new StreamContent(newValue);
        result.setContent(streamContent);
        // The result's generic type comes from the first mapped value's type, or is cleared when
        // there are no pairs; a first pair with a null right side leaves it as it was.
        if (pairs.isEmpty()) { // in case of empty list
            result.setGenericValueType(null);
        }
        else if (pairs.get(0) != null && pairs.get(0).getRight() != null) {
            result.setGenericValueType(pairs.get(0).getRight().getValueType());
        }
        return true;
    }
}
