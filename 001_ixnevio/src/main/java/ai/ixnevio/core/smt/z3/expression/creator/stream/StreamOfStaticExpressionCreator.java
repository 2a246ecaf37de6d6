/*
 * Models Stream.of. It turns the input into a list of elements, wraps that list as suggested
 * content of a new collection, and sets a stream over it as the result's actual content. An array
 * contributes its elements, a NULL-typed input yields an empty stream, and any other input becomes
 * the single element. It returns false only for a missing input.
 */
package ai.ixnevio.core.smt.z3.expression.creator.stream;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class StreamOfStaticExpressionCreator implements ExpressionCreator {
    private final Value inputValue;
    private final Value resultValue;

    public StreamOfStaticExpressionCreator(Value inputValue, Value resultValue) {
        this.inputValue = inputValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (inputValue == null) {
            return false;
        }

        List<Value> newValues = new ArrayList<>();

        // handle array input case
        if (inputValue.getIxnevioType() == IxnevioType.ARRAY) {

            // Unlike the other stream creators, actual array content is preferred here and
            // suggested content is only the fallback. An array with neither kind of content yields
            // an empty stream.
            ArrayContent content = inputValue.getContent() instanceof ArrayContent arrayContent ? arrayContent : null;
            if (content == null) {
                content = inputValue.getSuggestedContent() instanceof ArrayContent suggestedArrayContent ? suggestedArrayContent : null;
            }

            if (content != null) {
                // copy over array contents to new stream
                if (content.getValues() != null) {
                    newValues.addAll(content.getValues().values());
                }
            }
        }

        // handle single element case
        else if (inputValue.getIxnevioType() != IxnevioType.NULL) {

            // The input Value itself becomes the element, so Stream.of(x) gives [x].
            newValues.add(inputValue);
        }

        Value collectionValue = Value.builder().ixnevioType(IxnevioType.COLLECTION).suggestedContent(new CollectionContent(newValues)).build();

        resultValue.setContent(new StreamContent(collectionValue));

        return true;
    }
}
