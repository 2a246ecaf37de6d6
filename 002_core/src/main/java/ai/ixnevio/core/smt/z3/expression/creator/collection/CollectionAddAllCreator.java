/*
 * Models addAll for a target collection and a source collection, setting result to whether the
 * target changed. When both sides carry concrete suggested content, each source value is appended
 * to the target list unless the list already contains it by equals. Otherwise both sides become
 * ArraySymbols that share ids. The source keys not matched in the target are appended to the
 * target's Z3 sequence as unit ints, and the target's depth is raised by their count. A collection
 * check runs first and can end the call early with its own answer.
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
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqExpr;

import java.util.List;
import java.util.Set;

/**
 * Creates the addAll(theSet) expression for Set.
 */
public class CollectionAddAllCreator implements ExpressionCreator {
    /**
     * Collection that receives the elements; its reflected object is cleared and its content list
     * may grow.
     */
    private final Value target;
    private final Value source;
    /**
     * Receives a boolean RegularContent that is true only when at least one element was added.
     */
    private final Value result;

    public CollectionAddAllCreator(Value target, Value source, Value result) {
        this.target = target;
        this.source = source;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // A non-null answer from the helper ends create with that value before either collection
        // is touched.
        Boolean isThrowByIXNEVIO = ExpressionCreatorUtil.checkEitherCollectionValue(target, source, solver);
        if (isThrowByIXNEVIO != null) return isThrowByIXNEVIO;
        target.setObjectReturnedUsingReflection(null);
        if (target.getSuggestedContent() != null && source.getSuggestedContent() != null) {
            CollectionContent targetCol = (CollectionContent) target.getSuggestedContent();
            List<Value> source = ((CollectionContent) this.source.getSuggestedContent()).getValues();
            // An empty source cannot change the target, so the result is false without looping.
            if (source.isEmpty()) {
                result.setContent(RegularContent.create(false));
            } else {
                List<Value> target = targetCol.getValues();
                boolean isChanged = false;
                for (Value item : source) {
                    // Membership uses Value.equals through List.contains, so duplicates in the
                    // source are added once: target [a] with source [b, b] becomes [a, b] and
                    // gives true.
                    if (!target.contains(item)) {
                        isChanged = true;
                        target.add(item);
                    }
                }
                result.setContent(RegularContent.create(isChanged));
            }
        } else {
            Context ctx = solver.getContext();
            // Create (or retrieve) a symbolic representation for the target collection.
            ArraySymbol arraySymbolTarget;
            if (target.getSuggestedContent() != null) {
                arraySymbolTarget = solver.createCollectionFromValue(target);
                // Clearing the target's concrete content after building its symbol means the
                // concrete branch above no longer applies to this target; its contents now live in
                // the sequence.
                target.setSuggestedContent(null);
            } else {
                arraySymbolTarget = solver.createArrayCollectionExpr(target);
            }
            Expr seqTarget = arraySymbolTarget.getSeq();

            // Create (or retrieve) a symbolic representation for the source collection.
            ArraySymbol arraySymbolSource;
            if (source.getSuggestedContent() != null) {
                arraySymbolSource = solver.createCollectionFromValue(source);
            } else {
                arraySymbolSource = solver.createArrayCollectionExpr(source);
            }
            // Ids are shared before unmatchedKeys compares the two symbols' keys.
            arraySymbolTarget.shareIds(arraySymbolSource);

            // A source of depth zero adds nothing, so the result is false.
            if (arraySymbolSource.getDepth() == 0) {
                result.setContent(RegularContent.create(false));
            } else {
                Set<Integer> diffKeys = arraySymbolSource.unmatchedKeys(arraySymbolTarget);
                if (diffKeys.isEmpty()) {
                    result.setContent(RegularContent.create(false));
                } else {
                    // Depth is raised once by the number of new keys, then each key is appended in
                    // the set's iteration order; a sequence s with new keys {5, 7} ends as s ++
                    // [5] ++ [7].
                    arraySymbolTarget.addDepth(diffKeys.size());
                    for (Integer key : diffKeys) {
                        IntNum keyExpr = ctx.mkInt(key);
                        SeqExpr newSeq = ctx.mkConcat(seqTarget, ctx.mkUnit(keyExpr));
                        // Each step stores the grown sequence, so the symbol holds the full
                        // concatenation when the loop ends.
                        arraySymbolTarget.setSeq(newSeq);
                        seqTarget = newSeq;
                    }
                    result.setContent(RegularContent.create(true));
                }
            }
        }
        // Both branches end by returning true; only the collection check returns anything else.
        return true;
    }
}
