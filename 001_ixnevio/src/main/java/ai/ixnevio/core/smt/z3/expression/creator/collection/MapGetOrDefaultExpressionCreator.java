/*
 * Encodes Map.getOrDefault for the Z3 solver. When the map has suggested pairs, create copies into
 * the result either the value of the first pair whose key equals the lookup key or the default.
 * For a symbolic map, create copies a recorded entry's value. When the key is unrecorded, create
 * requires an expression for the default and sets the flag for further checks. The second check
 * then constrains the result to equal the default, while the third instead adds the pair (key,
 * result) to the map sequence, so that the result comes from the map.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.List;
import java.util.Map;

public class MapGetOrDefaultExpressionCreator implements MoreCheckExpressionCreator {

    private final Value mapValue;
    private final Value keyValue;
    private final Value defaultValue;
    private final Value resultValue;
    /**
     * Set only when the key is unrecorded in a symbolic map, leaving the result to the second and
     * third checks.
     */
    private boolean isNecessaryMoreCheck;

    public MapGetOrDefaultExpressionCreator(Value mapValue, Value keyValue, Value defaultValue, Value resultValue) {
        this.mapValue = mapValue;
        this.keyValue = keyValue;
        this.defaultValue = defaultValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkResult;
        if ((checkResult = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null)
            return checkResult;
        if(mapValue.getSuggestedContent() != null) {
            final CollectionContent cc = (CollectionContent) mapValue.getSuggestedContent();
            final List<Value> mapPairs = cc.getValues();
            // Keys are matched by Value equality, not by the content comparison that
            // MapGetExpressionCreator uses.
            final Value valueFound = mapPairs.stream()
                    .filter(entry -> ((PairContent) entry.getContent()).getKey().equals(keyValue))
                    .findFirst().orElse(null);
            if(valueFound == null) {
                // No matching key means the default becomes the result.
                resultValue.copy(defaultValue);
            } else {
                final Value value = ((PairContent) valueFound.getContent()).getValue();
                resultValue.copy(value);
            }
        } else {
            final SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
            final Map.Entry<Integer, Value> entry = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(keyValue);
            if(entry == null) {
                final Expr<? extends Sort> expressionForDef = z3ContextManager.createExpressionForValue(defaultValue);
                // The default needs an expression because the second check equates it with the
                // result; without one, the failure reason is recorded and create fails.
                if(expressionForDef == null) {
                    z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.MAP_DEFAULT_VALUE_EXPRESSION_FAILURE, defaultValue.toString());
                    return false;
                }
                isNecessaryMoreCheck = true;
            } else {
                final Value value = ((PairContent) entry.getValue().getContent()).getValue();
                resultValue.copy(value);
            }
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        final Context context = z3ContextManager.getContext();
        final Expr<? extends Sort> expressionForRes = z3ContextManager.createExpressionForValue(resultValue);
        final Expr<? extends Sort> expressionForDef = z3ContextManager.createExpressionForValue(defaultValue);
        // If either side has no expression, the result is made unsolvable instead.
        if(expressionForRes != null && expressionForDef != null)
            z3ContextManager.addConstraint(context.mkEq(expressionForRes, expressionForDef));
        else
            z3ContextManager.makeUnsolvable(resultValue);
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        final Context context = z3ContextManager.getContext();
        final SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
        final Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR)
                .content(new PairContent(keyValue, resultValue)).build();
        // Registering the pair and requiring the sequence to contain its id puts the key in the
        // map with the result as its value. incrementLength keeps the tracked length in step with
        // the added item.
        final Integer idPair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
        final IntNum intNumPair = context.mkInt(idPair);
        final Expr<SeqSort<IntSort>> sequenceExpr = sequenceValueExpressions.getLastExpression();
        z3ContextManager.addConstraint(context.mkContains(sequenceExpr, context.mkUnit(intNumPair)));
        sequenceValueExpressions.incrementLength();
    }
}
