/*
 * Models Collection.removeAll. With both sides concrete, the values are removed from the target's
 * list, and result is true only if the list shrank. When the source is concrete and the target
 * symbolic, each source value removes the target entry with the smallest key matching that value.
 * When both are symbolic, one replacement over the matching keys is built, and the result is taken
 * from whether the length changed.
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
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqExpr;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionRemoveAllCreator implements ExpressionCreator {

    private final Value target;
    private final Value source;
    private final Value result;

    public CollectionRemoveAllCreator(Value target, Value source, Value result) {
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
        target.setObjectReturnedUsingReflection(null);
        if (target.getSuggestedContent() != null && source.getSuggestedContent() != null) {
            CollectionContent targetCollection = (CollectionContent) target.getSuggestedContent();
            List<Value> values = ((CollectionContent) source.getSuggestedContent()).getValues();
            // The size is recorded first; removeAll's effect is judged by comparing it with the
            // size afterwards.
            int initialSize = targetCollection.getValues().size();
            if (!values.isEmpty()) {
                targetCollection.getValues().removeAll(values);
                int finalSize = targetCollection.getValues().size();
                // Example: removing [x] from [x, y, x] drops both x entries, so the size goes from
                // 3 to 1, and result is true.
                if (finalSize < initialSize) {
                    result.setContent(RegularContent.create(true));
                    return true;
                }
            }
            result.setContent(RegularContent.create(false));
        } else {
            Context ctx = z3Solver.getContext();
            Expr seq1;
            ArraySymbol t;
            if (target.getSuggestedContent() != null) {
                t = z3Solver.createCollectionFromValue(target);
                seq1 = t.getSeq();
                // After the target is converted to a symbol, it is tracked only symbolically.
                this.target.setSuggestedContent(null);
            } else {
                t = z3Solver.createArrayCollectionExpr(target);
                seq1 = t.getSeq();
            }
            Expr seq2;
            if (source.getSuggestedContent() != null) {
                CollectionContent sourceCollection = (CollectionContent) source.getSuggestedContent();
                List<Value> values = sourceCollection.getValues();
                // Removing an empty collection changes nothing, so result is false, and the target
                // symbol is left as it is.
                if (values.isEmpty()) {
                    this.result.setContent(RegularContent.create(false));
                    return true;
                }

                // each matching id in the sequence is replaced by an empty sequence
                boolean anyRemoved = false;
                for (Value value : values) {
                    // For each source value, only the entry with the smallest matching key is
                    // removed, and only the first occurrence of its id in the sequence is
                    // replaced. Depth and the entry map are updated at the same time.
                    Map.Entry minEntryByValue = t.findMinEntryByValue(value);
                    if (minEntryByValue != null) {
                        anyRemoved = true;
                        Integer index = (Integer) minEntryByValue.getKey();
                        t.decrementDepth();
                        t.removeEntry(index);
                        seq2 = ctx.mkConst(target.getUuid() + "Empty", ctx.mkSeqSort(ctx.getIntSort()));
                        IntNum idIntNum = ctx.mkInt(index);
                        t.setSeq(z3Solver.getContext().mkReplace(seq1, ctx.mkUnit(idIntNum), seq2));
                        // seq1 is refreshed so the next replacement works on the sequence left by
                        // the previous one.
                        seq1 = t.getSeq();
                    }
                }

                if (anyRemoved) {
                    this.result.setContent(RegularContent.create(true));
                } else {
                    this.result.setContent(RegularContent.create(false));
                }
            } else {
                ArraySymbol s = z3Solver.createArrayCollectionExpr(this.source);
                // Only keys found in both symbols can be removed; with none, result is false, and
                // the target is not rewritten.
                Set<Integer> matchingKeys = t.matchingKeys(s);
                if (matchingKeys.isEmpty()) {
                    this.result.setContent(RegularContent.create(false));
                    return true;
                }
                // The id sequence is built from the matching keys and named after both uuids. It
                // is replaced in the target's sequence by a sequence constant named after the
                // target's uuid.
                SeqExpr seq5 = ctx.mkReplace(seq1, z3Solver.createIntSequence(matchingKeys, target.getUuid() + "-" + source.getUuid()),
                        ctx.mkConst(target.getUuid() + "Empty", ctx.mkSeqSort(ctx.getIntSort())));
                // The result holds when the replaced sequence's length differs from the
                // original's, so the solver decides whether anything was removed.
                BoolExpr replaceHappened = ctx.mkNot(ctx.mkEq(ctx.mkLength(seq1), ctx.mkLength(seq5)));
                z3Solver.assignExpression(replaceHappened, result);

                // The depth drops by one for each matching key, and each of those entries is
                // removed from the symbol.
                t.subtractDepth(matchingKeys.size());
                for (Integer key : matchingKeys) {
                    t.removeEntry(key);
                }
                t.setSeq(seq5);
                t.shareIds(s);
            }
        }
        return true;
    }
}
