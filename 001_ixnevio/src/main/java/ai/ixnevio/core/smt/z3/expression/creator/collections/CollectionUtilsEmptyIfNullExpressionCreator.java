/*
 * Models an empty-if-null call. A present, non-NULL input is copied into the result together with
 * its suggested listener. A missing or NULL input instead yields an empty immutable list as
 * suggested content, with type java.util.List. No Z3 constraint is added, and the method always
 * reports success.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collections;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.List;

public class CollectionUtilsEmptyIfNullExpressionCreator implements ExpressionCreator {

    private final Value inputValue;
    private final Value resultValue;

    public CollectionUtilsEmptyIfNullExpressionCreator(Value inputValue, Value resultValue) {
        this.inputValue = inputValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        resultValue.setIxnevioType(IxnevioType.COLLECTION);
        // Both a Java null reference and a value typed NULL count as absent.
        if (inputValue != null && inputValue.getIxnevioType() != IxnevioType.NULL) {
            resultValue.copyWithCopySuggestedListener(inputValue);
        } else {
            resultValue.setSuggestedContent(new CollectionContent(List.of()));
            resultValue.setValueType("java.util.List");
        }
        return true;
    }
}
