/*
 * Models filter by keeping each source element whose predicate result is the concrete Boolean true
 * and wrapping them in a new List value set as the result's stream.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class FilterHandler extends BaseStreamHandler {

    @Override
    protected boolean applyPairs(MethodExecutionState methodExecutionState, Value result, List<Pair<Value, Value>> pairs) {
        Value newValue = methodExecutionState.getValueCreator().createNewValue("java.util.List",null,null,null, null);
        // A false, null or non-Boolean predicate result drops the element. Example: pairs (a,
        // true), (b, false), (c, null) give [a].
        List<Value> collectionContentValues = pairs.stream().
            filter(p -> Boolean.TRUE.equals(p.getRight().getContentValue())).
            map(Pair::getLeft).toList();
        newValue.setSuggestedContent(new CollectionContent(collectionContentValues));
        StreamContent streamContent = new StreamContent(newValue);
        result.setContent(streamContent);
        return true;
    }
}
