/*
 * Builds a new List value from the source elements selected by their predicate results and sets it
 * as the result's stream.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class TakeWhileHandler extends BaseStreamHandler {

    @Override
    protected boolean applyPairs(MethodExecutionState methodExecutionState, Value result, List<Pair<Value, Value>> pairs) {
        Value newValue = methodExecutionState.getValueCreator().createNewValue("java.util.List",null,null,null, null);
        List<Value> collectionContentValues = new ArrayList<>();
        // keeps the elements from the first one whose predicate result is false onward
        boolean finished = false;
        for (Pair<Value, Value> pair : pairs) {
            if (finished) {
                collectionContentValues.add(pair.getLeft());
            }
            else {
                if (Boolean.FALSE.equals(pair.getRight().getContentValue())) {
                    collectionContentValues.add(pair.getLeft());
                    finished = true;
                }
            }
        }
        newValue.setSuggestedContent(new CollectionContent(collectionContentValues));
        StreamContent streamContent = new StreamContent(newValue);
        result.setContent(streamContent);
        return true;
    }
}
