package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

/**
 * Example:
 * instruction: %115 = invoke virtual java.util.List.stream(), %114, Collection stream()
 * Means that: %115 take content, type of content %114 (List<T>)
 * Invokes virtual methods like stream() simply returns the collection.
 * The main purpose of invoking the stream() method is to enable the use of Stream-specific operations
 */
public class CollectionStreamExpressionCreator implements ExpressionCreator {

    private final Value collectionValue;

    private final Value resultValue;

    public CollectionStreamExpressionCreator(Value collectionValue, Value resultValue) {
        this.collectionValue = collectionValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // Only a false check stops here; true or null both continue, because the stream just wraps
        // the collection.
        Boolean b = ExpressionCreatorUtil.checkCollectionValueForExpression(collectionValue, z3ContextManager);
        if (b != null && !b)
            return false;

        // The stream holds the collection Value itself, so later stream operations reach its
        // content.
        resultValue.setContent(new StreamContent(collectionValue));
        // The element generic type is carried over so later stream steps keep it.
        resultValue.setGenericValueType(collectionValue.getGenericValueType());

        return true;
    }
}
