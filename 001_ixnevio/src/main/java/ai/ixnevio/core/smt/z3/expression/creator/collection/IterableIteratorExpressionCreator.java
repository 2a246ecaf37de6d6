/*
 * Gives the iterator of a collection by wrapping the list value in iterator content and copying
 * its generic type. It returns false, changing nothing, when the value is not typed as a
 * collection.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class IterableIteratorExpressionCreator implements ExpressionCreator {

    private final Value listValue;

    private final Value resultValue;

    public IterableIteratorExpressionCreator(Value listValue, Value resultValue) {
        this.listValue = listValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (listValue.getIxnevioType() != IxnevioType.COLLECTION)
            return false;
        
        resultValue.setContent(new IteratorContent(listValue));
        resultValue.setGenericValueType(listValue.getGenericValueType());

        return true;
    }
}
