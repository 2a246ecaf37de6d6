/*
 * Models clearing a collection for the solver: a concrete suggested list is emptied in place,
 * otherwise the collection's symbolic sequence is swapped for a fresh one. The method reports
 * success once the shared collection check lets it proceed.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;

public class CollectionClearExpressionCreator implements ExpressionCreator {
    private final Value clearedValue;
    public CollectionClearExpressionCreator(Value clearedValue) {
        this.clearedValue = clearedValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean toBeReturned;
        // A non-null verdict from the shared check ends the step with that verdict.
        if ((toBeReturned = ExpressionCreatorUtil.checkCollectionValue(clearedValue, solver)) != null) return toBeReturned;

        if (clearedValue.getSuggestedContent() != null) {
            ((CollectionContent) clearedValue.getSuggestedContent()).getValues().clear();
        }
        else {
            ArraySymbol arrayValue = solver.createArrayCollectionExpr(clearedValue);
            // Depth zero makes a later pop take its no-tracked-entries path.
            arrayValue.setDepth(0);
            Context context = solver.getContext();
            arrayValue.setSeq(context.mkFreshConst(clearedValue.getUuid(), context.mkSeqSort(context.getIntSort())));
        }
        return true;
    }
}
