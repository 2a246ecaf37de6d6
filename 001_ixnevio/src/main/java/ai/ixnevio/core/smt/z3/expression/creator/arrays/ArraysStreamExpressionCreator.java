/*
 * Models Arrays.stream: the array's elements are wrapped in a List collection value, and that
 * value becomes the result's StreamContent. It returns false when the array is null, has content
 * that is not ArrayContent, or has no content but is tracked symbolically or needs a second
 * reflection check. In all other cases it returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arrays;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

//Arrays.stream(numbers) -> Stream.of(numbers)
public class ArraysStreamExpressionCreator implements ExpressionCreator {

    private final Value arrayValue;
    private final Value resultValue;

    public ArraysStreamExpressionCreator(Value arrayValue, Value resultValue) {
        this.arrayValue = arrayValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (arrayValue == null) {
            return false;
        }
        // Only a missing content or ArrayContent may go on; any other content kind is rejected.
        if (arrayValue.getSuggestedContent() != null && !(arrayValue.getSuggestedContent() instanceof ArrayContent)) {
            return false;
        }
        List<Value> list = new ArrayList<>();
        ArrayContent arrayContent = (ArrayContent) arrayValue.getSuggestedContent();
        // Without concrete content, a solver-tracked array or one needing a reflection check
        // cannot be turned into a stream. An untracked array with no content goes on with an empty
        // list.
        if (arrayContent == null &&
                (z3ContextManager.getSequenceValueExpressions(arrayValue) != null
                || arrayValue.isNeedReflectionSecondCheck())) {
            //not support now
            return false;
        }
        if (arrayContent != null) {
            // Element order follows the iteration order of the content map's values().
            list.addAll(arrayContent.getValues().values());
        }
        // The collection's uuid is derived from the array's, e.g. "a1" becomes "a1-collection".
        Value collectionValue = Value.builder()
                .ixnevioType(IxnevioType.COLLECTION)
                .valueType("java.util.List")
                .suggestedContent(new CollectionContent(list))
                .uuid(arrayValue.getUuid() + "-collection")
                .build();
        // The generic type is taken from the first element; an empty list leaves it unset.
        if (!list.isEmpty()) {
            collectionValue.setGenericValueType(list.get(0).getValueType());
        }
        resultValue.setContent(new StreamContent(collectionValue));
        return true;
    }

}
