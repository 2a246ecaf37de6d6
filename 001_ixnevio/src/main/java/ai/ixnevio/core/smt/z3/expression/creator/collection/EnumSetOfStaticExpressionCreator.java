/*
 * Models EnumSet.of with a first element and a second argument, building collection content for
 * the result with no solver constraints. A second argument typed as an array is treated as varargs
 * and its elements are spread in; any other value is added as a single element. The method always
 * returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class EnumSetOfStaticExpressionCreator implements ExpressionCreator {

    private final Value value1;

    private final Value value2;

    private final Value resultValue;

    public EnumSetOfStaticExpressionCreator(Value value1, Value value2, Value resultValue) {
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        List<Value> parameterValues = new ArrayList<>();
        parameterValues.add(value1);
        // For example, value1 A and an array value2 holding {0: B, 1: C} give A followed by B and
        // C, in the order the map's values() returns them.
        if (value2.getIxnevioType() == IxnevioType.ARRAY) {
            if (value2.getSuggestedContent() instanceof ArrayContent) {
                ArrayContent arrayContent = (ArrayContent) value2.getSuggestedContent();
                parameterValues.addAll(arrayContent.getValues().values());
            } else {
                // An array with no array content gets an empty one, so the result holds only
                // value1.
                ArrayContent arrayContent = new ArrayContent();
                value2.setSuggestedContent(arrayContent);
            }
        } else {
            parameterValues.add(value2);
        }

        CollectionContent collectionContent = new CollectionContent(parameterValues);
        resultValue.setSuggestedContent(collectionContent);
        return true;
    }
}
