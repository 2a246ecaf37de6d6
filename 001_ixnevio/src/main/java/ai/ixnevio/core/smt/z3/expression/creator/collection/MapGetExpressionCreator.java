/*
 * Encodes a map lookup for the Z3 solver, tying a key value and a result value to the contents of
 * a map value. When the map has suggested pairs, create answers the lookup directly where it can,
 * and otherwise adds one disjunction over the pairs. When the map has no suggested pairs, it is
 * handled as a Z3 sequence of integer pair ids. create sets a flag, read through
 * isNecessaryMoreCheck, that asks for the second and third checks. The second check reads a solver
 * model to pin the result and choose a matching key, and the third makes the result unsolvable.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapGetExpressionCreator implements MoreCheckExpressionCreator  {

    private final Value mapValue;
    private final Value keyValue;
    private final Value resultValue;
    /**
     * Set only by create, on the path where the pair disjunction was added and the result is not
     * an enum; otherwise it stays false.
     */
    private boolean isNecessaryMoreCheck;

    public MapGetExpressionCreator(Value mapValue, Value keyValue, Value resultValue) {
        this.mapValue = mapValue;
        this.keyValue = keyValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkResult;
        // A non-null answer from the shared collection check decides the call outright, before any
        // map content is read.
        if ((checkResult = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null)
            return checkResult;
        if(mapValue.getSuggestedContent() != null) {
            final CollectionContent cc = (CollectionContent) mapValue.getSuggestedContent();
            final List<Value> mapPairs = cc.getValues();
            // An empty map holds no key, so the lookup yields null without involving the solver.
            if(mapPairs.isEmpty()) {
                resultValue.setIxnevioType(IxnevioType.NULL);
                return true;
            }
            // Only the first pair accepted by matchesGivenKey is used; later pairs with an equal
            // key are ignored.
            final Value valueFound = mapPairs.stream().filter(this::matchesGivenKey).findFirst().orElse(null);
            if(valueFound == null) {
                // no pair matches the key: a filled key is absent from the map, so the result is null
                if(keyValue.isFilled()) {
                    resultValue.setIxnevioType(IxnevioType.NULL);
                    return true;
                }

                // From here the key is not filled, so the solver may still choose it to be any of
                // the map's keys.
                final Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(keyValue);
                if(expressionForValue == null) {
                    // no expression for the key: take key and result from the first pair of the map
                    final PairContent pairContent = (PairContent) mapPairs.get(0).getContent();

                    // Key and result take copies of the first pair's key and value, so the lookup
                    // reads as a hit on that pair.
                    keyValue.copyWithCopySuggestedListener(pairContent.getKey());
                    resultValue.copyWithCopySuggestedListener(pairContent.getValue());
                    return true;
                }

                // Returns false as soon as some pair cannot be encoded, so a partial disjunction
                // is never added.
                if(!addConstraintsForZ3(z3ContextManager, mapPairs, expressionForValue))
                    return false;
                // Enum results skip the second check, while other results get their value pinned
                // from the model there.
                if(!TypeUtil.isEnum(resultValue.getValueType()))
                    isNecessaryMoreCheck = true;
            } else {
                final Value value = ((PairContent) valueFound.getContent()).getValue();
                resultValue.copyWithCopySuggestedListener(value);
            }
        } else {
            // Without suggested content, the map exists only as a Z3 sequence of integer ids, each
            // id naming a stored item.
            final SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
            final Map.Entry<Integer, Value> entry = sequenceValueExpressions.getEntryOfMapIdsValuesByKey(keyValue);
            if(entry == null) {
                // The key is not yet recorded, so a pair (key, result) is stored under the id
                // returned by addCollectionItemValueToMapIdsValues. The sequence is then
                // constrained to contain that id, forcing the solver to put this pair in the map,
                // and incrementLength keeps the tracked length in step.
                final Expr<SeqSort<IntSort>> sequenceExpr = sequenceValueExpressions.getLastExpression();
                final Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).valueType("java.util.Map$Entry")
                        .content(new PairContent(keyValue, resultValue)).build();

                final Context context = z3ContextManager.getContext();
                final Integer idPair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
                final IntNum intNumPair = context.mkInt(idPair);
                z3ContextManager.addConstraint(context.mkContains(sequenceExpr, context.mkUnit(intNumPair)));
                sequenceValueExpressions.incrementLength();
            } else {
                // A recorded entry already holds the value for this key, so the result copies it.
                final Value value = ((PairContent) entry.getValue().getContent()).getValue();
                resultValue.copyWithCopySuggestedListener(value);
            }
        }
        return true;
    }

    /**
     * Adds one constraint that the key equals some pair's key and, when the result has an
     * expression, that the result equals that pair's value. For pairs (k1,v1) and (k2,v2) this
     * gives (key = k1 and result = v1) or (key = k2 and result = v2). It returns false when any
     * key or value has no expression, or when a key's sort differs from the lookup key's sort.
     */
    private boolean addConstraintsForZ3(Z3ContextManager z3ContextManager, List<Value> mapPairs,
                                       Expr<? extends Sort> expressionForValue) {
        Expr<? extends Sort> expressionForResult;
        // A collection result is compared through its sequence expression, matching how collection
        // values inside pairs are encoded below.
        if(resultValue.getIxnevioType() == IxnevioType.COLLECTION) {
            expressionForResult = z3ContextManager.createSequenceValueExpressions(resultValue).getLastExpression();
        } else {
            expressionForResult = z3ContextManager.createExpressionForValue(resultValue);
        }
        final Context context = z3ContextManager.getContext();
        final List<BoolExpr> orExpressions = new ArrayList<>();
        for(Value v: mapPairs) {
            // Items that are not pairs add no disjunct.
            if (v.getIxnevioType() == IxnevioType.PAIR) {
                final PairContent pairContent = (PairContent) v.getContent();
                final Expr<? extends Sort> exprV = z3ContextManager.createExpressionForValue(pairContent.getKey());
                if (exprV == null)
                    return false;
                final Sort sortExpressionForValue = z3ContextManager.obtainSortOfExpression(expressionForValue);
                final Sort sortExpressionV = z3ContextManager.obtainSortOfExpression(exprV);
                // Z3 rejects equality between terms of different sorts, so a mismatch abandons the
                // whole encoding.
                if (!sortExpressionForValue.equals(sortExpressionV)) {
                    return false;
                }
                BoolExpr boolExpr = context.mkEq(expressionForValue, exprV);
                // With no result expression, each disjunct restricts only the key.
                if (expressionForResult != null) {
                    final Value pairContentValue = pairContent.getValue();
                    Expr<? extends Sort> exprValue;
                    if (pairContentValue.getIxnevioType() == IxnevioType.COLLECTION) {
                        final SequenceValueExpressions sequenceValueExpressions;
                        // A pair value with suggested content is encoded with its filled elements;
                        // otherwise a plain sequence is created for it.
                        if(pairContentValue.getSuggestedContent() == null) {
                            sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(pairContentValue);
                        } else {
                            sequenceValueExpressions = z3ContextManager.createSequenceValueExpressionsWithFilledValue(pairContentValue);
                        }
                        exprValue = (sequenceValueExpressions == null) ? null :
                                sequenceValueExpressions.getLastExpression();
                    } else {
                        // Enum values go through the enum manager rather than the generic
                        // expression factory.
                        exprValue = !TypeUtil.isEnum(pairContentValue.getValueType()) ?
                                z3ContextManager.createExpressionForValue(pairContentValue) :
                                z3ContextManager.getEnumExprManager().createEnumExpr(pairContentValue.getValueType(),
                                        pairContentValue);
                    }
                    if (exprValue == null)
                        return false;
                    boolExpr = context.mkAnd(boolExpr, context.mkEq(expressionForResult, exprValue));
                }
                orExpressions.add(boolExpr);
            }
        }
        z3ContextManager.addConstraint(context.mkOr(orExpressions.toArray(new BoolExpr[0])));
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    /**
     * Uses the model from the earlier solve to fix the result to its model value, then ties the
     * key to the first pair whose value equals it. For example, if the model gives the result 7
     * and the pairs are (a,5) and (b,7), the result is constrained to 7 and the key to b.
     */
    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        final Context context = z3ContextManager.getContext();
        final CollectionContent cc = (CollectionContent) mapValue.getSuggestedContent();
        final List<Value> mapPairs = cc.getValues();
        final Expr<? extends Sort> resultValueExpression = z3ContextManager.createExpressionForValue(resultValue);
        final Object resultValueObject;
        // A null-typed result looks for a pair whose value is null.
        if(resultValue.getIxnevioType() == IxnevioType.NULL) {
            resultValueObject = null;
        } else {
            if(resultValueExpression == null) {
                z3ContextManager.makeUnsolvable(resultValue);
                return;
            }
            // Model completion is on, so a result the model leaves unconstrained still gets a
            // concrete value.
            final Expr<? extends Sort> resultValueEvaluatedExpression = model.evaluate(resultValueExpression, true);
            resultValueObject = z3ContextManager.convertValue(model, resultValueEvaluatedExpression);
            final Value resultValueCopy = ExpressionCreatorUtil.copyValue(resultValue, resultValueObject);
            // Pinning the result's expression to the model value keeps the next solve from
            // choosing a different result.
            z3ContextManager.addConstraint(context.mkEq(resultValueExpression,
                    z3ContextManager.createExpressionForValue(resultValueCopy)));
        }
        final Value key = mapPairs.stream().filter(v -> {
            if(v.getIxnevioType() != IxnevioType.PAIR)
                return false;
            final PairContent pairContent = (PairContent) v.getContent();
            return (resultValueObject == null && pairContent.getValue().getIxnevioType() == IxnevioType.NULL) ||
                    (resultValueObject != null && resultValueObject.equals(pairContent.getValue().getContentValue()));
        }).map(v -> ((PairContent) v.getContent()).getKey()).findFirst().orElse(null);
        // When no pair holds that value, the key is set to null and the lookup becomes a miss.
        if(key == null) {
            keyValue.setIxnevioType(IxnevioType.NULL);
        } else {
            final Expr<? extends Sort> keyValueExpression = z3ContextManager.createExpressionForValue(keyValue);
            z3ContextManager.addConstraint(
                    context.mkEq(keyValueExpression, z3ContextManager.createExpressionForValue(key)));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        // The third check gives up on the result by making it unsolvable.
        z3ContextManager.makeUnsolvable(resultValue);
    }

    /**
     * Null entries, null contents and null keys never match. A key with content matches when its
     * content equals the lookup key's content; otherwise the two Values are compared with equals.
     */
    private boolean matchesGivenKey(final Value entry) {
        if(entry == null || entry.getContent() == null)
            return false;
        final PairContent entryContent = (PairContent) entry.getContent();
        if(entryContent.getKey() == null)
            return false;
        final Value entryContentKey = entryContent.getKey();
        if(entryContentKey.getContent() != null) {
            return entryContentKey.getContent().equals(keyValue.getContent());
        }
        return entryContentKey.equals(keyValue);
    }
}
