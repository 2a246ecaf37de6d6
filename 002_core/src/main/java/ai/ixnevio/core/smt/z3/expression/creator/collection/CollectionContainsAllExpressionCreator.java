/*
 * Models containsAll between two collections and stores a boolean in the result value. When both
 * sides have concrete suggested lists, the answer is computed directly with List.containsAll.
 * Otherwise both sides are lifted to symbolic sequences, and the result is tied to a quantified
 * formula over the argument's positions.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;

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
        // If either side fails the shared collection check, the step ends with that verdict.
        if ((toBeReturned = ExpressionCreatorUtil.checkEitherCollectionValue(containerValue, subsetValue, solver)) != null) return toBeReturned;

        if (containerValue.getSuggestedContent() != null && subsetValue.getSuggestedContent() != null) {
            CollectionContent collectionContentThis = (CollectionContent) containerValue.getSuggestedContent();
            CollectionContent collectionContentArgument = (CollectionContent) subsetValue.getSuggestedContent();
            // Membership here relies on Value equality, so duplicates and order do not matter.
            boolean containsAll = collectionContentThis.getValues().containsAll(collectionContentArgument.getValues());
            resultValue.setContent(RegularContent.create(containsAll));
        }
        else {
            Context context = solver.getContext();
            ArraySymbol thisArrayValue;
            if (containerValue.getSuggestedContent() != null) {
                thisArrayValue = solver.createCollectionFromValue(containerValue);
                // Dropping the concrete list after lifting makes later operations on the container
                // use the symbolic sequence instead.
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
            // Both sequences were captured above, so the formula below uses them as they were
            // before this copy.
            liftedArgumentArrayValue.copyFrom(thisArrayValue);
            // The result holds when every element of the argument occurs somewhere in the container,
            // regardless of order or position. For example, [1,2,3] contains [3,1].
            IntExpr index = context.mkIntConst("containsAllIndex");
            // An empty argument makes the range empty and the quantifier vacuously true, so any
            // container contains it.
            BoolExpr inRange = context.mkAnd(context.mkGe(index, context.mkInt(0)), context.mkLt(index, context.mkLength(liftedArgumentValue)));
            // mkAt yields a one-element sequence and mkContains tests it as a subsequence. For
            // container [1,2] and argument [2,5], position 1 gives [5], which is absent, so the
            // result is false.
            BoolExpr elementContained = context.mkContains(liftedThisValue, context.mkAt(liftedArgumentValue, index));
            solver.assignExpression(context.mkForall(new Expr[]{index}, context.mkImplies(inRange, elementContained), 1, null, null, null, null), resultValue);
        }
        return true;
    }
}
