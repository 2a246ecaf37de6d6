/*
 * Marks a value as a collection typed java.util.List and attaches an empty list as its suggested
 * content, without using the solver; create always reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collections;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Suggests an empty list as the content of the value
 */
@AllArgsConstructor
public class EmptyListExpressionCreator implements ExpressionCreator {

    private final Value value;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        value.setIxnevioType(IxnevioType.COLLECTION);
        value.setValueType(classLoader, "java.util.List");
        // List.of() gives an immutable list with zero elements, so the suggestion is an empty
        // list.
        CollectionContent content = new CollectionContent(List.of());
        value.setSuggestedContent(content);
        return true;
    }
}
