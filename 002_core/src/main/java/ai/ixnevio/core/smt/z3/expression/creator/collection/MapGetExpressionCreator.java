/*
 * Resolves a map lookup that falls back to a default value. When the map has suggested content,
 * the first pair whose key equals keyValue supplies the result; if no pair matches, the default
 * does. In the symbolic case the solver's array collection is searched for a stored entry. A match
 * copies that entry's value; with no match, the default must already have a cached expression,
 * otherwise a failure is reported and create returns false. In the no-match case the result is
 * decided by the later checks. The second check asserts that the result equals the default. The
 * third check registers a (key, result) pair and asserts that its index is in the map sequence.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.IntNum;
import com.microsoft.z3.Model;

import java.util.Map;

/**
 * Looks up a key in a map value, falling back to the default value when the key is absent.
 */
public class MapGetExpressionCreator implements MoreCheckExpressionCreator {
    private final Value mapValue;
    private final Value keyValue;
    private final Value defaultValue;
    private final Value resultValue;
    private boolean needsSecondCheck;

    public MapGetExpressionCreator(Value mapValue, Value keyValue, Value defaultValue, Value resultValue) {
        this.mapValue = mapValue;
        this.keyValue = keyValue;
        this.defaultValue = defaultValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {


        Boolean checkResult;
        // A non-null result from the util ends create with that answer; null means the map can be
        // handled here.
        if ((checkResult = ExpressionCreatorUtil.checkCollectionValue(mapValue, solver)) != null) {
            return checkResult;
        }
        if (this.mapValue.getSuggestedContent() != null) {
            // The suggested content of a map is expected to be a CollectionContent of PAIR values.
            CollectionContent collectionContent = (CollectionContent) this.mapValue.getSuggestedContent();
            Value pair = collectionContent.getValues().stream()
                    .filter(value -> ((PairContent) value.getContent()).getKey().equals(this.keyValue))
                    .findFirst().orElse(null);
            if (pair == null) {
                // With no matching key, the result becomes a copy of the default value.
                resultValue.copy(classLoader, this.defaultValue);
            } else {
                Value valueObj = ((PairContent) pair.getContent()).getValue();
                resultValue.copy(classLoader, valueObj);
            }
        } else {
            // Stored entries map an integer index to a pair value; null means the key is not
            // tracked yet.
            Map.Entry<Integer, Value> entryStored = solver.createArrayCollectionExpr(this.mapValue).findEntryByKey(this.keyValue);
            if (entryStored == null) {

                // The second check asserts that the result equals the default's expression, so
                // that expression must already exist.
                if (solver.getCachedExpr(defaultValue) == null) {
                    solver.reportFailure(ExpressionCreatorFailureReasons.MAP_DEFAULT_VALUE_EXPRESSION_FAILURE, defaultValue.toString());
                    return false;
                }
                // The result is not set here; the later checks decide whether it is the default or
                // a stored value.
                needsSecondCheck = true;
            } else {
                Value value = ((PairContent) entryStored.getValue().getContent()).getValue();
                resultValue.copy(classLoader, value);
            }
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return needsSecondCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {

        var context = solver.getContext();

        var resultValueExpr = solver.getCachedExpr(this.resultValue);
        var defaultValueExpr = solver.getCachedExpr(this.defaultValue);

        // If either expression is missing, a contradiction is recorded for the result instead of
        // an equality.
        if (resultValueExpr != null && defaultValueExpr != null)
            solver.addAssertion(context.mkEq(resultValueExpr, defaultValueExpr));
        else
            solver.addContradiction(this.resultValue);
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {

        var context = solver.getContext();

        var collection = solver.createArrayCollectionExpr(this.mapValue);

        var indexValue = Value.builder()
                .ixnevioType(IxnevioType.PAIR)
                .content(new PairContent(this.keyValue, this.resultValue))
                .build();

        // The new pair gets an integer index within the collection, so the lookup can be expressed
        // as sequence membership.
        var index = solver.registerPairIndex(indexValue, collection);


        var indexExpr = (IntNum)context.mkInt(index);
        // Containment is tested on sequences, so the index is wrapped as a one-element sequence;
        // for example, index 3 becomes [3].
        var indexAsSequence = context.mkUnit(indexExpr);
        solver.addAssertion(context.mkContains(collection.getSeq(), indexAsSequence));

        // The collection's depth grows by one to count the entry now required to be present.
        collection.incrementDepth();
    }
}
