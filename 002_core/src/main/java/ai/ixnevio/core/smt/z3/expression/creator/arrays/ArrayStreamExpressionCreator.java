/*
 * Turns the elements of an array value into the content of a stream value by wrapping them in a
 * new list-typed collection value. create returns false when the array is missing, when it holds
 * non-array suggested content, or when it has no content but the solver already caches a
 * collection for it or it is flagged for a reflection second check. In every other case it returns
 * true, even if there are no elements.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arrays;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ArrayStreamExpressionCreator implements ExpressionCreator {

    private final Value arrayValue;
    private final Value streamValue;

    public ArrayStreamExpressionCreator(Value arrayValue, Value streamValue) {
        this.arrayValue = arrayValue;
        this.streamValue = streamValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {

    	if (this.arrayValue==null) {
    		return false;
    	}
    	
        if (Objects.nonNull(this.arrayValue.getSuggestedContent()) && 
        		!(this.arrayValue.getSuggestedContent() instanceof ArrayContent)) {
            return false;
        }

        List<Value> values = new ArrayList<>();
        // After the check above, the content is either null or an ArrayContent, so this cast
        // cannot fail.
        var arrayContent = (ArrayContent) this.arrayValue.getSuggestedContent();
        // Without suggested content, the array is read as empty only when the solver has no
        // collection for it and no reflection recheck is pending.
        if (Objects.isNull(arrayContent) && 
        		(Objects.nonNull(solver.getCachedCollection(arrayValue)) 
        				|| this.arrayValue.isNeedReflectionSecondCheck())) {
            return false;
        }
        if (Objects.nonNull(arrayContent)) {
            values.addAll(arrayContent.getValues().values());
        }

        var newCollectionValue = Value.builder()
                .ixnevioType(IxnevioType.COLLECTION)
                .valueType("java.util.List")
                .suggestedContent(new CollectionContent(values))
                .uuid(arrayValue.getUuid() + "-collection")
                .build();

        // The generic type comes from the first element only; an empty list leaves it unset.
        if (!values.isEmpty()) {
            var genericValueType = values.get(0).getValueType();
            newCollectionValue.setGenericValueType(genericValueType);
        }

        streamValue.setContent(new StreamContent(newCollectionValue));
        return true;
    }
}
