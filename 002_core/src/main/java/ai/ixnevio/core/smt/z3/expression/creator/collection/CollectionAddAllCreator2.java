/*
 * Models Collection.addAll, either by appending to concrete element lists or by concatenating Z3
 * sequences. create first runs the shared pre-check, and any non-null answer from it ends the
 * call. Otherwise it changes the target and writes a boolean, or an exception value, into result.
 * When either side has no concrete content, both sides become ArraySymbol sequences and the
 * target's symbol takes over the source's elements and ids.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

import java.util.List;

public class CollectionAddAllCreator2 implements ExpressionCreator {

    private final Value target;
    private final Value source;
    private final Value result;

    public CollectionAddAllCreator2(Value target, Value source, Value result) {
        this.target = target;
        this.source = source;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkEitherCollectionValue(target, source, z3Solver);
        if (preCheckResult != null) {
            return preCheckResult;
        }
        // A null source that gets past the pre-check returns false, and the target is left
        // untouched.
        if (source == null) {
            return false;
        }
        // The target's reflected object is cleared before either branch changes the target's
        // contents.
        target.setObjectReturnedUsingReflection(null);
        // If concrete values and getting added
        if (target.getSuggestedContent() != null && source.getSuggestedContent() != null) {
            CollectionContent targetCollection = (CollectionContent) target.getSuggestedContent();
            List<Value> values = ((CollectionContent) source.getSuggestedContent()).getValues();
            // An empty source adds nothing, so result is false, as addAll returns false when the
            // collection does not change.
            if (values.isEmpty()) {
                result.setContent(RegularContent.create(false));
            } else {
                // An unmodifiable list throws, and the result becomes that exception value, as in
                // CollectionAddCreator.
                try {
                    targetCollection.getValues().addAll(values);
                } catch (UnsupportedOperationException exception) {
                    result.copy(classLoader, new Value(IxnevioType.EXCEPTION, exception.getClass().getCanonicalName()));
                    return true;
                }
                // Reached only when addAll succeeded on a non-empty source, so the target grew.
                result.setContent(RegularContent.create(true));
            }
            // If symbolic values and getting added
        } else {
            Context ctx = z3Solver.getContext();

            ArraySymbol targetSymbol;
            if (target.getSuggestedContent() != null) {
                targetSymbol = z3Solver.createCollectionFromValue(target);
                // Once the target is converted, only its symbol tracks it, so later operations on
                // it take the symbolic path.
                this.target.setSuggestedContent(null);
            } else {
                targetSymbol = z3Solver.createArrayCollectionExpr(target);
            }
            Expr seq1 = targetSymbol.getSeq();

            ArraySymbol sourceSymbol;
            if (source.getSuggestedContent() != null) {
                sourceSymbol = z3Solver.createCollectionFromValue(source);
            } else {
                sourceSymbol = z3Solver.createArrayCollectionExpr(source);
            }
            Expr seq2 = sourceSymbol.getSeq();

            // The source symbol's depth serves as its element count; zero means nothing is
            // appended and the target symbol stays as it was.
            int depth = sourceSymbol.getDepth();
            if (depth == 0) {
                this.result.setContent(RegularContent.create(false));
            } else {
                // Example: a target of depth 2 and a source of depth 3 give depth 5 and the
                // sequence target followed by source; shareIds lets the target resolve the ids
                // that came from the source.
                targetSymbol.addDepth(depth);
                Expr concatenatedSequence = ctx.mkConcat(seq1, seq2);
                targetSymbol.setSeq(concatenatedSequence);
                targetSymbol.shareIds(sourceSymbol);
                result.setContent(RegularContent.create(true));
            }
        }
        return true;
    }
}
