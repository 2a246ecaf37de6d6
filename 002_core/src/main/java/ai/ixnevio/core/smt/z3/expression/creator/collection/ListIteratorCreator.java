/*
 * Models getting an iterator over a list: the iterator's content becomes an IteratorContent over
 * the collection value, and the iterator takes the collection's generic value type. The collection
 * itself is not changed, and the call always succeeds.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class ListIteratorCreator implements ExpressionCreator {
    private final Value collection;
    private final Value iterator;

    public ListIteratorCreator(Value collection, Value iterator) {
        this.collection = collection;
        this.iterator = iterator;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        this.iterator.setContent(new IteratorContent(this.collection));
        this.iterator.setGenericValueType(this.collection.getGenericValueType());
        return true;
    }
}
