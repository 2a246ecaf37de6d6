package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

/**
 * Models Collection.containsAll and stores the outcome in resultValue.
 */
public class CollectionContainsAllExpressionCreator implements ExpressionCreator {
    private final Value containerValue;
    private final Value subsetValue;
    private final Value resultValue;

    public CollectionContainsAllExpressionCreator(Value containerValue, Value subsetValue, Value resultValue) {
        this.containerValue = containerValue;
        this.subsetValue = subsetValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean toBeReturned;
        if ((toBeReturned = ExpressionCreatorUtil.checkEitherCollectionValue(containerValue, subsetValue, solver)) != null) return toBeReturned;

        if (containerValue.getSuggestedContent() != null && subsetValue.getSuggestedContent() != null) {
            CollectionContent collectionContentThis = (CollectionContent) containerValue.getSuggestedContent();
            CollectionContent collectionContentArgument = (CollectionContent) subsetValue.getSuggestedContent();
            // Both sides are concrete, so the result is computed directly, using Value.equals on
            // the elements.
            boolean containsAll = collectionContentThis.getValues().containsAll(collectionContentArgument.getValues());
            resultValue.setContent(RegularContent.create(containsAll));
        }
        else {
            Context context = solver.getContext();
            ArraySymbol thisArrayValue;
            if (containerValue.getSuggestedContent() != null) {
                thisArrayValue = solver.createCollectionFromValue(containerValue);
                // Once the container is lifted into a symbol, its suggested content is dropped, so
                // later steps use the symbolic form.
                containerValue.setSuggestedContent(null);
            }
            else {
                thisArrayValue = solver.createArrayCollectionExpr(containerValue);
            }
            Expr liftedThisValue = thisArrayValue.getSeq();
            ArraySymbol liftedArgumentArrayValue;
            if (subsetValue.getSuggestedContent() != null) {
                liftedArgumentArrayValue = solver.createCollectionFromValue(subsetValue);
            }
            else {
                liftedArgumentArrayValue = solver.createArrayCollectionExpr(subsetValue);
            }
            Expr liftedArgumentValue = liftedArgumentArrayValue.getSeq();
            // The argument symbol takes the container's tracked entries.
            liftedArgumentArrayValue.copyFrom(thisArrayValue);
            // Z3 sequence containment holds only when the argument's sequence appears contiguously
            // and in order. For example, [1,2,3] contains [2,3] but not [1,3].
            solver.assignExpression(context.mkContains(liftedThisValue, liftedArgumentValue), resultValue);
        }
        return true;
    }
}
