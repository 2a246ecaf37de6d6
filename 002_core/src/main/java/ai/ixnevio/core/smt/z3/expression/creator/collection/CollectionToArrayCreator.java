/*
 * Models Collection.toArray, in up to two solver passes. create turns concrete content directly
 * into an ArrayContent keyed by index. For a symbolic collection, create keeps the sequence
 * expression and asks for a second check. In that check, the kept sequence is evaluated against
 * the model to obtain concrete values, and the array is built from them. The element type comes
 * from the optional type value, and the target is always marked as an array.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Expr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CollectionToArrayCreator implements MoreCheckExpressionCreator {
    private final Value source;
    private final Value type;
    private final Value target;
    /**
     * needsSecondCheck is set only on the symbolic path and tells the caller that
     * addConstraintsForSecondCheck must run.
     */
    private boolean needsSecondCheck = false;
    /**
     * This field holds the source sequence as it was at create time, for use in the second check.
     */
    private Expr<SeqSort<IntSort>> sequenceExpr;

    public CollectionToArrayCreator(Value source, Value type, Value target) {
        this.source = source;
        this.type = type;
        this.target = target;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkCollectionValue(source, z3Solver);
        // only a failed check stops here; any other result continues
        if (preCheckResult != null && !preCheckResult) {
            return false;
        }

        Content content = source.getSuggestedContent();
        Map<Integer, Value> map = new HashMap<>();
        // Each value is keyed by its position. Example: values a, b and c become {0: a, 1: b, 2:
        // c}.
        if (content instanceof CollectionContent collectionContent) {
            int index = 0;
            for (Value value : collectionContent.getValues()) {
                map.put(index++, value);
            }
            target.setSuggestedContent(new ArrayContent(map));
        } else {
            ArraySymbol symbol = z3Solver.createArrayCollectionExpr(source);
            sequenceExpr = symbol.getSeq();
            needsSecondCheck = true;
        }

        // Without a type value, the target keeps its current value and generic types.
        if (type != null) {
            target.setValueType(classLoader, type.getValueType());
            target.setGenericValueType(type.getGenericValueType());
        }

        target.setIxnevioType(IxnevioType.ARRAY);
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return needsSecondCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader loader, Z3Solver z3Solver, Model model) {
        ArraySymbol symbol = z3Solver.createArrayCollectionExpr(source);
        Expr<SeqSort<IntSort>> originalSeq = symbol.getSeq();
        // The symbol's sequence is swapped for the one saved at create time, so evaluation uses
        // the collection as it was then. It is restored afterwards, so the symbol keeps its
        // current sequence.
        symbol.setSeq(sequenceExpr);

        z3Solver.evaluateCollection(model, new ArrayList<>(), symbol);
        symbol.setSeq(originalSeq);
        // Source content is read again here; if it is not a CollectionContent, the target gets an
        // empty array.
        Content content = source.getSuggestedContent();
        Map<Integer, Value> map = new HashMap<>();
        if (content instanceof CollectionContent collectionContent) {
            int index = 0;
            for (Value value : collectionContent.getValues()) {
                map.put(index++, value);
            }
        }
        target.setIxnevioType(IxnevioType.ARRAY);
        target.setSuggestedContent(new ArrayContent(map));
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader loader, Z3Solver z3Solver, Model model) {
        // Nothing to add for the third check.
    }
}
