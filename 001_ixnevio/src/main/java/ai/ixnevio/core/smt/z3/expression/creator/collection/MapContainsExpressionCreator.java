/*
 * Decides whether a map contains a given key (when keyVerified is non-null) or a given value, and
 * gives resultValue either a fixed boolean or a Z3 constraint. When the map has suggested content,
 * the PAIR entries are scanned directly, and a solver disjunction is built only if nothing matched
 * and the probe is still unfilled. Without suggested content, the map is modelled as an integer-id
 * sequence. If no matching entry is known, a new pair item is registered and the result is tied to
 * the sequence containing its id. That path also stores the id, the sequence and the result uuid,
 * which getUuidNecessaryCallback and callBack rely on later.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreatorWithCallbackWhenBooleanConstraintDefined;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MapContainsExpressionCreator implements ExpressionCreatorWithCallbackWhenBooleanConstraintDefined {

    private final Value mapValue;
    /**
     * When non-null the check is for a key and valueVerified is ignored; when null, valueVerified
     * is the probe.
     */
    private final Value keyVerified;
    private final Value valueVerified;
    private final Value resultValue;
    /**
     * id, uuidNecessaryCallback and mapSequenceValueExpressions are set together, and only where
     * handleMapUnfilledCase adds a new pair; otherwise they stay null.
     */
    private Integer id;
    private String uuidNecessaryCallback;
    private SequenceValueExpressions mapSequenceValueExpressions;

    public MapContainsExpressionCreator(Value mapValue, Value keyVerified, Value valueVerified, Value resultValue) {
        this.mapValue = mapValue;
        this.keyVerified = keyVerified;
        this.valueVerified = valueVerified;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean checkResult;
        // A non-null answer from the utility ends creation at once with that answer.
        if ((checkResult = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null)
            return checkResult;

        if (mapValue.getSuggestedContent() != null) {
            return handleMapFilledCase(z3ContextManager);
        } else {
            return handleMapUnfilledCase(z3ContextManager);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean handleMapFilledCase(Z3ContextManager z3ContextManager) {
        Context context = z3ContextManager.getContext();
        CollectionContent collectionContent = (CollectionContent) mapValue.getSuggestedContent();
        List<Value> mapPairs = collectionContent.getValues();
        // An empty map can contain nothing, so the result is a constant false and no solver term
        // is built.
        if (mapPairs.isEmpty()) {
            resultValue.setContent(RegularContent.create(false));
            return true;
        }
        boolean isForKey = keyVerified != null;
        Value valueToCheck = isForKey ? keyVerified : valueVerified;
        String uuid = valueToCheck.getUuid();
        // Items that are not PAIR are skipped; anyMatch stops at the first hit.
        boolean contains = mapPairs.stream().filter(pairItem -> pairItem.getIxnevioType() == IxnevioType.PAIR).anyMatch(value -> {
            Value valueFromMap = isForKey ? ((PairContent) value.getContent()).getKey() : ((PairContent) value.getContent()).getValue();
            // A uuid match counts as contained, and the probe is copied from the map's entry via
            // copyWithCopySuggestedListener so both refer to the same content.
            if (valueFromMap.getUuid() != null && valueFromMap.getUuid().equals(uuid)) {
                valueToCheck.copyWithCopySuggestedListener(valueFromMap);
                return true;
            }
            return valueToCheck.equals(valueFromMap);
        });
        // Example: entries {a→1, b→2}, containsKey(k) with k unfilled and equal to neither gives
        // the constraint k==a ∨ k==b. If k were filled, no constraint would be needed and the
        // result would be false.
        if (!contains && !valueToCheck.isFilled()) {
            Expr<? extends Sort> expressionForValue = isForKey ? z3ContextManager.createExpressionForValue(keyVerified) : z3ContextManager.createExpressionForValue(valueVerified);
            if (expressionForValue == null)
                return false;
            List<Value> mapValues = mapPairs.stream().filter(pairItem -> pairItem.getIxnevioType() == IxnevioType.PAIR).map(pairItem -> {
                PairContent pairContent = (PairContent) pairItem.getContent();
                return isForKey ? pairContent.getKey() : pairContent.getValue();
            }).toList();

            // Starting from false means a map whose items are all non-PAIR yields a constraint
            // that is always false.
            BoolExpr containsExpr = context.mkBool(false);
            for (Value v : mapValues) {
                Expr<? extends Sort> exprV = z3ContextManager.createExpressionForValue(v);
                // Any entry that has no expression aborts the whole creation with false.
                if (exprV == null)
                    return false;
                BoolExpr boolExpr = context.mkEq((Expr<Sort>) expressionForValue, (Expr<Sort>) exprV);
                containsExpr = context.mkOr(containsExpr, boolExpr);
            }
            z3ContextManager.addResultPairToMap(containsExpr, resultValue);
        } else {
            // Reached when a match was found, or when the filled probe matched nothing; either way
            // the answer is already fixed.
            resultValue.setContent(RegularContent.create(contains));
        }
        return true;
    }

    private boolean handleMapUnfilledCase(Z3ContextManager z3ContextManager) {
        Context context = z3ContextManager.getContext();
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
        // Key checks look up an existing entry by key; value checks take the last entry holding
        // that value.
        Map.Entry<Integer, Value> entry = (keyVerified != null) ? sequenceValueExpressions.getEntryOfMapIdsValuesByKey(keyVerified) : sequenceValueExpressions.getLastEntryFromMapIdsValuesByValue(valueVerified);

        if (entry == null) {
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();
            ImmutablePair<String, String> typePair = ClassUtil.extractMapKeyValuePairFromGenericValue(mapValue.getGenericValueType());
            // When the map's generic type cannot be split into key and value types, both sides
            // fall back to Object.
            if (typePair == null) {
                typePair = ImmutablePair.of("java.lang.Object", "java.lang.Object");
            }
            ImmutablePair<String, String> typeKeyPair = ClassUtil.extractClassAndGeneric(typePair.getLeft());
            ImmutablePair<String, String> typeValuePair = ClassUtil.extractClassAndGeneric(typePair.getRight());
            Value value, key;
            // The missing side gets a fresh typed placeholder whose uuid is derived from the
            // probe. For example, probe value uuid "v7" gives a key uuid "v7Key", and key uuid
            // "k3" gives a value uuid "k3-value".
            if (keyVerified == null) {
                value = valueVerified;
                key = Value.builder().ixnevioType(IxnevioType.getIxnevioType(typeKeyPair.getLeft())).valueType(typeKeyPair.getLeft()).genericValueType(typeKeyPair.getRight()).uuid(value.getUuid() + "Key").build();
            } else {
                key = keyVerified;
                value = Value.builder().ixnevioType(IxnevioType.getIxnevioType(typeValuePair.getLeft())).valueType(typeValuePair.getLeft()).genericValueType(typeValuePair.getRight()).uuid(keyVerified.getUuid() + "-value").build();
            }
            Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(key, value)).uuid(mapValue.getUuid() + "-item").build();
            // The new pair is added to the map's id set, and the returned id is the element that
            // the contains constraint refers to.
            Integer idPair = z3ContextManager.addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
            IntNum intNumPair = context.mkInt(idPair);
            // These are kept so that callBack can remove this id once the result's boolean
            // constraint is decided.
            id = idPair;
            uuidNecessaryCallback = resultValue.getUuid();
            mapSequenceValueExpressions = sequenceValueExpressions;
            // The result holds exactly when the map's id sequence contains the one-element
            // sequence [idPair].
            BoolExpr containsExpr = context.mkContains(listExpr1, context.mkUnit(intNumPair));
            z3ContextManager.addResultPairToMap(containsExpr, resultValue);
        } else {
            // An entry with this key or value is already recorded, so the map certainly contains
            // it.
            resultValue.setContent(RegularContent.create(true));
        }
        return true;
    }

    @Override
    public String getUuidNecessaryCallback() {
        // Returns null unless handleMapUnfilledCase created a pair; it then holds resultValue's
        // uuid.
        return uuidNecessaryCallback;
    }

    @Override
    public void callBack(boolean booleanConstraint, Z3ContextManager z3ContextManager) {
        // the pair added for the contains check is dropped when the map does not contain it
        if (!booleanConstraint) {
            // Depends on id and mapSequenceValueExpressions, which only the pair-creating branch
            // of handleMapUnfilledCase sets.
            mapSequenceValueExpressions.removeId(id);
        }
    }
}
