/*
 * Models distinct by keeping the first element for each content value and wrapping the survivors
 * in a new List value that becomes the result's stream.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles Java stream distinct operations.
 * 
 * Example:
 * <pre>
 * List<String> unique = list.stream().distinct().collect(...);
 * </pre>
 */
public class DistinctHandler extends BaseStreamHandler {

    /**
     * Overrides processElements, so no lambda pairs are resolved for this call.
     */
    @Override
    protected boolean processElements(ClassLoader classLoader, MethodExecutionState state, MethodCallInstruction instruction, List<Parameter2> parameters, List<Value> collection, Value result) {
        Value newValue = state.getValueCreator().createNewValue("java.util.List",null,null,null, null);
        List<Value> collectionContentValues = new ArrayList<>();
        // Elements are compared by content value in a HashSet, so all elements whose content value
        // is null count as one. Example: [1, 2, 1] gives [1, 2].
        Set<Object> set = new HashSet<>();
        for (Value value : collection) {
            if (!set.contains(value.getContentValue())) {
                set.add(value.getContentValue());
                collectionContentValues.add(value);
            }
        }
        newValue.setSuggestedContent(new CollectionContent(collectionContentValues));
        StreamContent streamContent = new StreamContent(newValue);
        result.setContent(streamContent);
        return true;
    }
}
