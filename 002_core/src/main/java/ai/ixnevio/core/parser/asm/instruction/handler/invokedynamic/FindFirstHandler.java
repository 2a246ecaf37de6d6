/*
 * Models findFirst by wrapping the first stream element, or a NULL value for an empty stream, in
 * an OptionalContent on the result.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;

import java.util.List;

public class FindFirstHandler extends BaseStreamHandler {

    @Override
    protected boolean processElements(ClassLoader classLoader, MethodExecutionState state, MethodCallInstruction instruction, List<Parameter2> parameters, List<Value> collection, Value result) {
        // Starts as NULL so that an empty collection still yields an OptionalContent.
        Value innerResult = new Value(IxnevioType.NULL);
        if (!collection.isEmpty()) {
            // The first element's data is copied into innerResult, and its UUID is recorded on the
            // state through addProcessedMethod.
            innerResult.copyWithCopySuggestedListener(classLoader, collection.get(0));
            state.addProcessedMethod(collection.get(0).getUuid());
        }
        result.setContent(OptionalContent.create(innerResult));
        return true;
    }
}
