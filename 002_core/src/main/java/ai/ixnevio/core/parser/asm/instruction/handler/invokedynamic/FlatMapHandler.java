/*
 * Models flatMap by appending, in order, the elements of each stream the mapper produced into one
 * new List value that becomes the result's stream. Elements are built with
 * createCollectionElement, and a single mapped stream with no known elements is given one fresh
 * item value so the flattened stream has an element to carry.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.smt.z3.ArraySymbol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handles Java stream flatMap operations.
 * 
 * Example:
 * <pre>
 * List<List<String>> nested = ...;
 * List<String> flat = nested.stream()
 *     .flatMap(List::stream)
 *     .toList();
 * </pre>
 * 
 * Flattens nested collections into a single-level stream.
 */
public class FlatMapHandler extends BaseStreamHandler {

    /**
     * Used by the base collectOperand when the operand's array symbol has depth 0.
     */
    @Override
    protected Value convertValue(ClassLoader classLoader, MethodExecutionState state, Value value, ArraySymbol arraySymbol) {
        StreamElementResolver resolver = new StreamElementResolver(classLoader);
        return resolver.createCollectionElement(state, value, state.getSmtSolver(), arraySymbol);
    }

    @Override
    protected boolean applyPairs(MethodExecutionState methodExecutionState, Value result, List<Pair<Value, Value>> pairs) {
        Value newValue = methodExecutionState.getValueCreator().createNewValue("java.util.List", null,null,null, null);
        List<Value> collectionContentValues = new ArrayList<>();
        for (Pair<Value, Value> pair : pairs) {
            // The right side of each pair must hold null content or a StreamContent for this cast
            // to hold.
            StreamContent content = (StreamContent) pair.getRight().getContent();
            CollectionContent collectionContent = content == null ? null : (CollectionContent) content.getCollectionValue().getSuggestedContent();
            // Example: mapped streams over [a, b] and [c] give [a, b, c].
            if (collectionContent != null) {
                collectionContentValues.addAll(collectionContent.getValues());
            }
            else {
                // A stream with unknown elements is filled only when it is the sole pair and its
                // source element is not a collection: one item value is made from the inner
                // collection's generic type, with an id of that collection's UUID plus "item",
                // stored as the collection's suggested content and added to the result.
                if (pairs.size() == 1 && content != null) {
                    if (pair.getLeft().getIxnevioType() != IxnevioType.COLLECTION) {
                        ImmutablePair<String, String> pair1 = ClassUtil.extractClassAndGeneric(content.getCollectionValue().getGenericValueType());
                        Value itemValue = methodExecutionState.getValueCreator().
                            createNewValue(pair1.getLeft(), pair1.getRight(), null, content.getCollectionValue().getUuid() + "item", null);
                        content.getCollectionValue().setSuggestedContent(new CollectionContent(List.of(itemValue)));
                        collectionContentValues.add(itemValue);
                    }
                }
            }
        }
        newValue.setSuggestedContent(new CollectionContent(collectionContentValues));
        StreamContent streamContent = new StreamContent(newValue);
        result.setContent(streamContent);
        return true;
    }
}
