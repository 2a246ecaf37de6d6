/*
 * Marks the result as an empty java.util.Map collection through concrete suggested content. It
 * does not touch the Z3 manager and always succeeds.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collections;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class CollectionsEmptyMapExpressionCreator implements ExpressionCreator {

    private final Value resultValue;
    private final boolean isMutable;

    public CollectionsEmptyMapExpressionCreator(Value resultValue, boolean isMutable) {
        this.resultValue = resultValue;
        this.isMutable = isMutable;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        resultValue.setIxnevioType(IxnevioType.COLLECTION);
        resultValue.setValueType("java.util.Map");
        // The isMutable flag picks the backing list: an ArrayList that later steps can add items
        // to, or the immutable List.of() that rejects additions. Either way the map's items are
        // held as a list of values.
        resultValue.setSuggestedContent(new CollectionContent(isMutable ? new ArrayList<Value>() : List.of()));
        return true;
    }
}
