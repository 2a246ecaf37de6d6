/*
 * Models Stream.toList. It finds the stream's content, giving the stream a new symbolic stream
 * when it has none, and fills the result's suggested content with the collection's elements. Those
 * elements come either from a suggested element list or from the solver's sequence.
 * createStreamContent builds the symbolic collection from the result's own type data, so the
 * stream and the list it yields agree on type.
 */
package ai.ixnevio.core.smt.z3.expression.creator.stream;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class StreamToListExpressionCreator implements ExpressionCreator {
    private final Value streamValue;
    private final Value resultValue;

    public StreamToListExpressionCreator(Value streamValue, Value resultValue) {
        this.streamValue = streamValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (streamValue == null) {
            return false;
        }

        Content content = streamValue.getSuggestedContent() != null ? streamValue.getSuggestedContent() : streamValue.getContent() != null ? streamValue.getContent() : null;

        // With no content, the stream gets a new collection as suggested content and valueUpdated
        // is called on it. That collection is built without suggested elements, so it goes to the
        // sequence branch below.
        if (content == null) {
            // create a new "symbol"
            StreamContent streamContent = createStreamContent(resultValue);
            streamValue.setSuggestedContent(streamContent);
            streamValue.valueUpdated();

            content = streamContent;
        }

        if (content instanceof StreamContent streamContent) {
            Value collectionValue = streamContent.getCollectionValue();
            // A missing or NULL-typed collection still counts as success, but the result's content
            // is left unchanged.
            if (collectionValue == null || collectionValue.getIxnevioType() == IxnevioType.NULL) {
                return true;
            }

            CollectionContent collectionContent = (CollectionContent) collectionValue.getSuggestedContent();
            if (collectionContent != null) {
                resultValue.setSuggestedContent(new CollectionContent(collectionContent.getValues()));
            } else {
                // fill in the actual elements from the solver's sequence
                SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(collectionValue);
                List<Value> realValues = new ArrayList<>();
                // The element Values are filled in from the sequence expressions created for this
                // collection.
                sequenceValueExpressions.fillInRealValuesFromList(realValues);
                resultValue.setSuggestedContent(new CollectionContent(realValues));
            }


            return true;
        }

        // Content that exists but is not a stream is unsupported.
        return false;
    }

    /**
     * Uses the given value's type, defaulting to java.util.List, together with its generic type.
     * The uuid gains a -CollectionContent suffix, so a result with uuid r1 yields
     * r1-CollectionContent.
     */
    private StreamContent createStreamContent(Value collectionValue) {
        Value newCollectionValue = Value.builder()
                .ixnevioType(IxnevioType.COLLECTION)
                .valueType(collectionValue.getValueType() == null ? "java.util.List" : collectionValue.getValueType())
                .genericValueType(collectionValue.getGenericValueType())
                .uuid(collectionValue.getUuid() + "-CollectionContent")
                .build();

        return new StreamContent(newCollectionValue);
    }
}
