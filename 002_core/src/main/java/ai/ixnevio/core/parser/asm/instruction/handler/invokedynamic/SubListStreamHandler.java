/*
 * Models a stream that skips its leading elements. The start index comes from the first lambda
 * parameter's stack value, and the explicit arguments from that index onward are copied into a new
 * list value. The return value then becomes a stream over that list.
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

public class SubListStreamHandler extends BaseStreamHandler {

    @Override
    protected boolean processElements(final ClassLoader classLoader,
                                      final MethodExecutionState state,
                                      final MethodCallInstruction instruction,
                                      final List<Parameter2> lambdaParameters,
                                      final List<Value> explicitArgumentValues,
                                      final Value returnValue) {
        final Value startIndexValue;
        // get(0) needs at least one lambda parameter; with none it throws
        // IndexOutOfBoundsException.
        startIndexValue = lambdaParameters
            .get(0)
            .getParserStackValue()
            .getValue();
        final Value stream;
        stream = state.getValueCreator().createNewValue("java.util.List", null, null, null, null);
        final List<Object> streamContent;
        streamContent = new ArrayList<>();
        // If the start index is unknown, the method returns false and leaves returnValue
        // unchanged, although the list value has already been created.
        if (startIndexValue.getContentValue() == null) {
            return false;
        }
        final int startIndex;
        // The content has to be a Long and is narrowed to int. For example, 2L with the arguments
        // [a, b, c] keeps only [c], and an index at or past the size leaves the list empty.
        startIndex = ((Long) startIndexValue.getContentValue()).intValue();
        if (explicitArgumentValues.size() > startIndex) {
            for (int index = startIndex; index < explicitArgumentValues.size(); index++) {
                streamContent.add(explicitArgumentValues.get(index));
            }
        }
        stream.setSuggestedContent(new CollectionContent(streamContent));
        returnValue.setContent(new StreamContent(stream));
        return true;
    }

}
