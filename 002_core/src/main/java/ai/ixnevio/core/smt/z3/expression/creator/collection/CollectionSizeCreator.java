/*
 * Models Collection.size. It gives the concrete list's size when content is known, and otherwise
 * binds result to the Z3 length of the collection's sequence.
 */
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
import com.microsoft.z3.IntExpr;

public class CollectionSizeCreator implements ExpressionCreator {

    private final Value collection;
    private final Value result;

    public CollectionSizeCreator(Value collection, Value result) {
        this.collection = collection;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkCollectionValue(collection, z3Solver);
        if (preCheckResult != null) {
            return preCheckResult;
        }
        // if the collection content contains concrete values
        if (collection.getSuggestedContent() != null) {
            int size = ((CollectionContent) collection.getSuggestedContent()).getValues().size();
            // The concrete size becomes a fixed integer content. Example: three stored values give
            // 3.
            result.setContent(RegularContent.create(size));
        } else {
            ArraySymbol symbol = z3Solver.createArrayCollectionExpr(collection);
            // generate expression
            Expr arrayExpr = symbol.getSeq();
            Context ctx = z3Solver.getContext();

            // The symbolic size is the sequence length, so every id appended or removed by earlier
            // operations counts toward it.
            IntExpr size = ctx.mkLength(arrayExpr);
            z3Solver.assignExpression(size, result);
        }
        return true;
    }
}
