/*
 * Models copying one collection into another. For concrete source content, the source's values are
 * appended to the target's value list after the target's parameters are cleared. For a symbolic
 * source, both are made into ArraySymbols, asserted equal as sequences, and the ids are shared
 * between them.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;

public class CollectionCopyCreator implements ExpressionCreator {

    private final Value source;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Boolean preCheckResult = ExpressionCreatorUtil.checkCollectionValue(source, z3Solver);
        if (preCheckResult != null) {
            return preCheckResult;
        }
        if (source.getSuggestedContent() != null) {
            CollectionContent sourceContent = (CollectionContent) source.getSuggestedContent();
            CollectionContent targetContent = (CollectionContent) target.getSuggestedContent();
            // Only the parameters are cleared; any values already in the target remain, and the
            // source values are appended after them.
            targetContent.getParameters().clear();
            sourceContent.getValues().forEach(value -> targetContent.getValues().add(value));
        } else {
            ArraySymbol t = z3Solver.createArrayCollectionExpr(target);
            // After its symbol is created, the target loses its concrete content, so later
            // operations treat it symbolically.
            target.setSuggestedContent(null);
            ArraySymbol s = z3Solver.createArrayCollectionExpr(source);

            int depth = s.getDepth();
            // A source of depth 0 leaves the target's depth unchanged.
            if (depth > 0) {
                t.addDepth(depth);
            }

            // This assertion ties the two sequences together in the solver rather than building a
            // new sequence for the target.
            BoolExpr concreteListsEquivalence = z3Solver.getContext().mkEq(s.getSeq(), t.getSeq());
            z3Solver.addAssertion(concreteListsEquivalence);
            s.shareIds(t);
        }
        return true;
    }

    public CollectionCopyCreator(Value source, Value target) {
        this.source = source;
        this.target = target;
    }
}
