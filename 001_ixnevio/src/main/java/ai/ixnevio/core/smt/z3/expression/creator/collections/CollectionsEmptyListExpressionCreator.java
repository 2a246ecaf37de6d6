/*
 * Marks the result as an empty java.util.List collection by giving it empty suggested content from
 * List.of(). The manager is not used: no Z3 expression or constraint is created, and the method
 * always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collections;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.List;

public class CollectionsEmptyListExpressionCreator implements ExpressionCreator {

    private final Value resultValue;

    public CollectionsEmptyListExpressionCreator(Value resultValue) {
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {

        resultValue.setIxnevioType(IxnevioType.COLLECTION);
        resultValue.setValueType("java.util.List");
        // List.of() is immutable, so items cannot be added to this content later.
        resultValue.setSuggestedContent(new CollectionContent(List.of()));
        return true;
    }
}
