/*
 * Models Stream.count. It reads the stream's collection and takes its element count, either from a
 * suggested element list or from the solver's sequence for that collection. It records the count
 * as the result's suggested content and constrains the result's number expression to equal it.
 */
package ai.ixnevio.core.smt.z3.expression.creator.stream;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

public class StreamCountExpressionCreator implements ExpressionCreator {
    private final Value streamValue;
    private final Value resultValue;

    public StreamCountExpressionCreator(Value streamValue, Value resultValue) {
        this.streamValue = streamValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        StreamContent streamContent;
        // Suggested content wins over actual content, and whichever is used must be a
        // StreamContent. False is returned only when the stream has neither.
        if (streamValue.getSuggestedContent() != null) {
            streamContent = (StreamContent) streamValue.getSuggestedContent();
        } else if (streamValue.getContent() != null) {
            streamContent = (StreamContent) streamValue.getContent();
        } else {
            return false;
        }

        Value collectionValue = streamContent.getCollectionValue();
        // Only the collection's suggested content is read. Actual content on the collection is not
        // consulted.
        CollectionContent collectionContent = (CollectionContent) collectionValue.getSuggestedContent();
        Expr<? extends Sort> returnExpression = z3ContextManager.createNumberExprForReturn(resultValue);
        int size;
        // A suggested list of three elements gives 3 directly. Otherwise the length comes from the
        // sequence expressions built for the collection, and the same constraint size == return is
        // added either way.
        if (collectionContent != null) {
            size = collectionContent.getValues().size();
            resultValue.setSuggestedContent(RegularContent.create(size));
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(collectionValue);
            size = sequenceValueExpressions.getLength();
            resultValue.setSuggestedContent(RegularContent.create(size));
        }
        z3ContextManager.addConstraint(
                z3ContextManager.getContext().mkEq(z3ContextManager.getContext().mkInt(size), returnExpression)
        );

        return true;
    }
}
