/*
 * Models List.lastIndexOf, writing the position of the last match into output, or -1 when there is
 * none. Concrete content is searched with List.lastIndexOf. For a symbolic list,
 * findMaxEntryByValue on the array symbol picks the maximum matching entry, and that entry's key,
 * the index value of its pair, is copied into output. It mirrors ListIndexOfCreator, with the
 * maximum in place of the minimum.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import java.util.List;
import java.util.Map;

public class ListLastIndexOfCreator implements ExpressionCreator {
    private final Value collection;
    private final Value element;

    private final Value output;

    public ListLastIndexOfCreator(Value collection, Value element, Value output) {
        this.collection = collection;
        this.element = element;
        this.output = output;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean check;
        if ((check = ExpressionCreatorUtil.checkCollectionValue(this.collection, solver)) != null) {
            return check;
        }

        if (this.collection.getSuggestedContent() != null) {
            List<Value> values = ((CollectionContent) this.collection.getSuggestedContent()).getValues();
            // For [x, y, x] and element x the result is 2; for an element that is absent it is -1.
            if (values.contains(this.element)) {
                int index = values.lastIndexOf(this.element);
                this.output.setContent(RegularContent.create(index));
            } else {
                this.output.setContent(RegularContent.create(-1));
            }
            return true;
        }


        ArraySymbol arraySymbol = solver.createArrayCollectionExpr(this.collection);
        Map.Entry<Integer, Value> arrayEntry = arraySymbol.findMaxEntryByValue(this.element);
        // When no registered entry matches, -1 is set directly and no solver constraint is added.
        if (arrayEntry == null) {
            this.output.setContent(RegularContent.create(-1));
            return true;
        }
        // The pair's key is its index, so output receives an index, not the element.
        Value maxElement = ((PairContent) arrayEntry.getValue().getContent()).getKey();
        this.output.copyWithCopySuggestedListener(classLoader, maxElement);

        return true;
    }
}
