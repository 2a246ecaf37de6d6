/*
 * Models limit by copying the first n stream elements, in order, into a new List value set as the
 * result's stream.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.ArrayList;
import java.util.List;

public class LimitHandler extends BaseStreamHandler {

    @Override
    protected boolean processElements(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, List<Parameter2> parameters, List<Value> collection, Value result) {
        Value arg = parameters.get(0).getParserStackValue().getValue();
        Value newValue = methodExecutionState.getValueCreator().createNewValue("java.util.List", null,null,null, null);
        List<Value> collectionContentValues = new ArrayList<>();
        // A limit without a concrete value returns false and leaves result unchanged.
        if (arg.getContentValue() == null) {
            return false;
        }
        // The argument's content must be a Long; it is narrowed to int here.
        int value = (int) (long) (Long) arg.getContentValue();
        // Example: five elements with limit 3 give the first three, limit 7 gives all five, and a
        // limit of 0 or below gives none.
        if (collection.size() > value) {
            for (int i = 0; i < value; i++) {
                collectionContentValues.add(collection.get(i));
            }
        }
        else {
            collectionContentValues.addAll(collection);
        }
        newValue.setSuggestedContent(new CollectionContent(collectionContentValues));
        StreamContent streamContent = new StreamContent(newValue);
        result.setContent(streamContent);
        return true;
    }
}
