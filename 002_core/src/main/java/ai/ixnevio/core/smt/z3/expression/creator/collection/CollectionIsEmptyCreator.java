/*
 * Models Collection.isEmpty. It reads the concrete value list when there is one, and otherwise
 * binds result to a Z3 test that the sequence length is zero.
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

public class CollectionIsEmptyCreator implements ExpressionCreator {

    private final Value collection;
    private final Value result;

    public CollectionIsEmptyCreator(Value collection, Value result) {
        this.collection = collection;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkCollectionValue(collection, z3Solver);
        if (preCheckResult != null) {
            return preCheckResult;
        }

        if (collection.getSuggestedContent() != null) {
            // With concrete content, the answer is fixed, and no solver expression is made.
            boolean isEmpty = ((CollectionContent) collection.getSuggestedContent()).getValues().isEmpty();
            result.setContent(RegularContent.create(isEmpty));
        } else {
            ArraySymbol symbol = z3Solver.createArrayCollectionExpr(collection);
            Expr arrayExpr = symbol.getSeq();
            Context ctx = z3Solver.getContext();

            // The symbolic answer compares the sequence length with 0, so the solver decides it
            // from whatever constraints earlier operations put on the sequence.
            BoolExpr isEmpty = ctx.mkEq(ctx.mkLength(arrayExpr), ctx.mkInt(0));
            z3Solver.assignExpression(isEmpty, result);
        }
        return true;
    }
}
