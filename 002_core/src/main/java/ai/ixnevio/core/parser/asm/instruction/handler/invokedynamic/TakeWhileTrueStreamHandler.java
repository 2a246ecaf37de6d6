/*
 * Keeps the leading run of stream elements whose paired result is true, collects them into a new
 * list value and sets the return value to a stream over that list.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class TakeWhileTrueStreamHandler extends BaseStreamHandler {

    @Override
    protected boolean applyPairs(final MethodExecutionState state,
                                 final Value returnValue,
                                 final List<Pair<Value, Value>> pairs) {
        final Value stream;
        stream = state.getValueCreator().createNewValue("java.util.List", null, null, null, null);
        final List<Object> streamContent;
        streamContent = new ArrayList<>();
        for (final Pair<Value, Value> pair : pairs) {
            // The scan stops at the first result that is not exactly Boolean.TRUE, including null
            // or unknown content. For example, (a,true),(b,null),(c,true) keeps only [a].
            if(!Boolean.TRUE.equals(pair.getRight().getContentValue())) {
                break;
            }
            streamContent.add(pair.getLeft());
        }
        stream.setSuggestedContent(new CollectionContent(streamContent));
        returnValue.setContent(new StreamContent(stream));
        return true;
    }

}
