/*
 * Builds a concrete collection for an output value from a list of argument values: create stores
 * them as the output's suggested CollectionContent and always reports success. When the only
 * argument already carries array content, its element values take its place. So a single array
 * argument yields a collection of its elements, not a one-element collection holding the array.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.List;
import java.util.Map;

public class CollectionContentCreator implements ExpressionCreator {
    private final Value output;
    private final List<Value> values;

    public CollectionContentCreator(List<Value> values, Value output) {
        // Unwrapping happens once, in the constructor, so every call to create stores the same
        // list.
        this.values = unwrapArrayValues(values);
        this.output = output;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        this.output.setSuggestedContent(new CollectionContent(this.values));
        return true;
    }

    // a single array argument is expanded into its elements
    private static List<Value> unwrapArrayValues(List<Value> values) {
        if (values.size() != 1 || !(values.get(0).getSuggestedContent() instanceof ArrayContent)) {
            return values;
        }

        Map<?, Value> valuesMap = ((ArrayContent) values.get(0).getSuggestedContent()).getValues();
        return valuesMap.values().stream().toList();
    }
}
