/*
 * Models Collection.stream, with a result whose content is a StreamContent over the collection
 * value itself.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

public class CollectionStreamCreator implements ExpressionCreator {

    private final Value value;
    private final Value result;

    public CollectionStreamCreator(Value target, Value result) {
        this.value = target;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkCollectionValue(value, z3Solver);
        // Unlike most creators, only a false pre-check stops here; a true result still lets the
        // stream content be set.
        if (preCheckResult != null && !preCheckResult) {
            return false;
        }
        // The stream wraps the same Value object, so later operations on the stream see that
        // value.
        result.setContent(new StreamContent(value));
        return true;
    }
}
