/*
 * Gives the result value a suggested collection built from the argument values and adds no solver
 * constraint, so create always reports success. A lone argument whose suggested content is an
 * array is first spread into that array's elements.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class ListOrSetOfStaticExpressionCreator implements ExpressionCreator {

    private final List<Value> values;
    private final Value resultValue;

    public ListOrSetOfStaticExpressionCreator(List<Value> values,
            Value resultValue) {
        // Spreading is done once here, so create only reads the prepared list.
        this.values = adjustParameterValues(values);
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        String valueType = resultValue.getValueType();
        resultValue.setSuggestedContent(new CollectionContent(TypeUtil.getDefaultImplementation(valueType), new ArrayList<>(), values));
        return true;
    }

    private static List<Value> adjustParameterValues(List<Value> values) {
        // Only exactly one array argument is spread: one argument whose array holds three elements
        // gives three values, while two array arguments stay as two values.
        if (values.size() == 1 && values.get(0).getSuggestedContent() instanceof ArrayContent) {
            ArrayContent arrayContent = (ArrayContent) values.get(0).getSuggestedContent();
            return arrayContent.getValues().values().stream().toList();
        }
        return values;
    }
}
