/*
 * Models the static Stream.concat on symbolic values. When both inputs are streams whose
 * collections already hold a suggested element list, it joins the two lists into a new collection,
 * wraps it in a stream and stores that as the result's content. Each input prefers suggested
 * content over actual content. No solver constraint is added. Every unsupported shape returns
 * false and leaves the result untouched.
 */
package ai.ixnevio.core.smt.z3.expression.creator.stream;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class StreamConcatStaticExpressionCreator implements ExpressionCreator {
    private final Value stream1Value;
    private final Value stream2Value;
    private final Value resultValue;

    public StreamConcatStaticExpressionCreator(Value stream1Value, Value stream2Value, Value resultValue) {
        this.stream1Value = stream1Value;
        this.stream2Value = stream2Value;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A missing stream, or one with neither kind of content, makes the call unsupported rather
        // than producing an empty stream.
        if (stream1Value == null || (stream1Value.getSuggestedContent() == null && stream1Value.getContent() == null)) {
            return false;
        }
        if (stream2Value == null || (stream2Value.getSuggestedContent() == null && stream2Value.getContent() == null)) {
            return false;
        }

        // value 1
        Content suggested1Content = stream1Value.getSuggestedContent() == null ? stream1Value.getContent() : stream1Value.getSuggestedContent();
        if (suggested1Content instanceof StreamContent stream1Content) {
            // value 2
            Content suggested2Content = stream2Value.getSuggestedContent() == null ? stream2Value.getContent() : stream2Value.getSuggestedContent();
            if (suggested2Content instanceof StreamContent stream2Content) {

                // check for null suggested content
                if (stream1Content.getCollectionValue().getSuggestedContent() != null && stream2Content.getCollectionValue().getSuggestedContent() != null) {
                    if (stream1Content.getCollectionValue().getSuggestedContent() instanceof CollectionContent collection1Content) {
                        if (stream2Content.getCollectionValue().getSuggestedContent() instanceof CollectionContent collection2Content) {
                            // Elements of the first stream come first, so [a, b] and [c] give [a,
                            // b, c]. The new list holds the same Value objects, so it shares
                            // elements with the inputs but not the input lists themselves.
                            List<Value> values = new ArrayList<>();

                            // add from value 1, add from value 2
                            List<Value> values1 = collection1Content.getValues();
                            if (!values1.isEmpty()) {
                                values.addAll(values1);
                            }
                            List<Value> values2 = collection2Content.getValues();
                            if (!values2.isEmpty()) {
                                values.addAll(values2);
                            }

                            // create new collection content with combined values
                            Value collectionValue = Value.builder().ixnevioType(IxnevioType.COLLECTION).suggestedContent(new CollectionContent(values)).build();
                            // The result gets actual content, not suggested content. That content
                            // is a collection Value whose suggested content is the joined list.
                            resultValue.setContent(new StreamContent(collectionValue));

                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
