/*
 * Builds the key set, the values collection or the entry set of a map value, according to the
 * chosen MAP_KEY_VALUE_TYPE, and stores it in resultValue. When the map has suggested pairs,
 * create projects them straight into the result. When it has none, it reads the pairs the Z3
 * sequence currently tracks; if there are none either, it only registers sequence expressions for
 * both sides and sets isNecessaryMoreCheck. The second check rebuilds the map from the model's
 * result and ties the map's sequence to it. The third check projects the model's map into the
 * result the same way, and both equate the two sequence lengths.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MapKeySetOrEntrySetOrValuesExpressionCreator implements MoreCheckExpressionCreator {
    private final Value mapValue;
    private final Value resultValue;
    public enum MAP_KEY_VALUE_TYPE {
        KEY,
        VALUE,
        ENTRY,
    }

    private final MAP_KEY_VALUE_TYPE type;
    /**
     * Set to true only in handleUnfilledCase when the map has neither suggested nor tracked pairs;
     * it stays false otherwise, including after the early return in create.
     */
    private boolean isNecessaryMoreCheck;

    public MapKeySetOrEntrySetOrValuesExpressionCreator(Value mapValue, Value resultValue, MAP_KEY_VALUE_TYPE type) {
        this.mapValue = mapValue;
        this.resultValue = resultValue;
        this.type = type;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null answer from the collection check ends creation with that result; only a null
        // lets the projection below run.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(mapValue, z3ContextManager)) != null) {
            return b;
        }
        // Key and value type names come from the map's generic type; when they can't be extracted,
        // both fall back to java.lang.Object, so the setters below never receive a missing pair.
        ImmutablePair<String, String> typePair = ClassUtil.extractMapKeyValuePairFromGenericValue(mapValue.getGenericValueType());
        if (typePair == null) {
            typePair = ImmutablePair.of("java.lang.Object", "java.lang.Object");
        }
        if (this.mapValue.getSuggestedContent() != null) {
            // The map's suggested content is taken to be a CollectionContent whose items each
            // carry a PairContent; the casts here and in the lambdas fail otherwise.
            var cc = (CollectionContent) this.mapValue.getSuggestedContent();
            List<Value> mapPairs = cc.getValues();
            List<Value> values;
            if (type == MAP_KEY_VALUE_TYPE.KEY) {
                values = mapPairs.stream().map(entry -> ((PairContent) entry.getContent()).getKey())
                        .collect(Collectors.toCollection(ArrayList::new));
                resultValue.setGenericValueType(typePair.getLeft());
            } else if (type == MAP_KEY_VALUE_TYPE.VALUE) {
                values = mapPairs.stream().map(entry -> ((PairContent) entry.getContent()).getValue())
                        .collect(Collectors.toCollection(ArrayList::new));
                resultValue.setGenericValueType(typePair.getRight());
            } else {
                // Entries are the map's pairs themselves, taken as the list the map content
                // returns, with no new list built.
                values = mapPairs;
                // Without a map generic type, the result's generic type is left as it was;
                // otherwise the map's generic text is wrapped unchanged in Map$Entry<...>.
                if (this.mapValue.getGenericValueType() != null) {
                    resultValue.setGenericValueType("java.util.Map$Entry<" + this.mapValue.getGenericValueType() + ">");
                }
            }
            resultValue.setSuggestedContent(new CollectionContent(values));
        } else {
            handleUnfilledCase(z3ContextManager, typePair);
        }
        return true;
    }

    private void handleUnfilledCase(Z3ContextManager z3ContextManager, ImmutablePair<String, String> typePair) {
        SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);

        // getMapIdsValuesCurrent maps sequence ids to pair values; only its values are used, in
        // that map's iteration order.
        Collection<Value> entries = sequenceValueExpressions.getMapIdsValuesCurrent().values();

        // With no tracked pairs nothing can be projected yet, so only the result's generic type is
        // set and the rest is left to the model-based checks.
        if (entries.isEmpty()) {
            if (type == MAP_KEY_VALUE_TYPE.ENTRY) {
                if (mapValue.getGenericValueType() != null) {
                    resultValue.setGenericValueType("java.util.Map$Entry<" + mapValue.getGenericValueType() + ">");
                }
            } else {
                if (type == MAP_KEY_VALUE_TYPE.KEY) {
                    resultValue.setGenericValueType(typePair.getLeft());
                } else {
                    resultValue.setGenericValueType(typePair.getRight());
                }
            }
            z3ContextManager.createSequenceValueExpressions(mapValue);
            z3ContextManager.createSequenceValueExpressions(resultValue);
            isNecessaryMoreCheck = true;
        } else {

            List<Value> listValues = new ArrayList<>();
            for (Value entry : entries) {
                PairContent pc = (PairContent) entry.getContent();
                if (type == MAP_KEY_VALUE_TYPE.KEY) {
                    listValues.add(pc.getKey());
                } else if (type == MAP_KEY_VALUE_TYPE.VALUE) {
                    listValues.add(pc.getValue());
                } else {
                    listValues.add(entry);

                }
            }
            resultValue.setSuggestedContent(new CollectionContent(listValues));
        }
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    /**
     * Rebuilds a concrete map from the model's values for the result, then binds the map's
     * symbolic sequence to it. Example with type KEY and evaluated keys k0 and k1: pairs (k0,
     * placeholder) and (k1, placeholder) get uuids mapUuid-item0 and mapUuid-item1, and the map's
     * sequence must equal that two-pair sequence.
     */
    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();
        SequenceValueExpressions resultSequenceValueExpressions =
                z3ContextManager.createSequenceValueExpressions(resultValue);
        // evaluateCollection leaves a CollectionContent in the result's suggested content, which
        // the next line casts and reads.
        z3ContextManager.evaluateCollection(model, new ArrayList<>(), resultSequenceValueExpressions);
        CollectionContent collectionContent = (CollectionContent) resultValue.getSuggestedContent();
        List<Value> values = collectionContent.getValues();
        var mapValueFilled = mapValue.copy();
        // The copy gets its own uuid, the original's plus "copy", so its filled sequence is not
        // created under the original's uuid.
        mapValueFilled.setUuid(this.mapValue.getUuid() + "copy");
        List<Value> valuesInMap;
        if (type == MAP_KEY_VALUE_TYPE.ENTRY) {
            valuesInMap = values;
        } else {
            // Uses the same Object fallback as create; extractClassAndGeneric then splits each
            // half into a class name and a generic part for the placeholders.
            ImmutablePair<String, String> typePair = ClassUtil.extractMapKeyValuePairFromGenericValue(mapValue.getGenericValueType());
            if (typePair == null) {
                typePair = ImmutablePair.of("java.lang.Object", "java.lang.Object");
            }

            ImmutablePair<String, String> typeKeyPair = ClassUtil.extractClassAndGeneric(typePair.getLeft());
            ImmutablePair<String, String> typeValuePair = ClassUtil.extractClassAndGeneric(typePair.getRight());
            valuesInMap = new ArrayList<>();
            int count = 0;
            List<Value> valueList = new ArrayList<>();
            for (Value v : values) {
                Value key, value;
                if (type == MAP_KEY_VALUE_TYPE.KEY) {
                    key = v;
                    value = buildValue(valueList, typeValuePair.getLeft(), typeValuePair.getRight(),
                            v.getUuid() + "Value", null);
                } else {
                    // Only for VALUE does the key placeholder get content, namely the running
                    // count: the first value is paired with key 0, the second with key 1. For KEY,
                    // the value placeholders get no content.
                    Content content = null;
                    value = v;
                    if (type == MAP_KEY_VALUE_TYPE.VALUE) {
                        content = RegularContent.create(count);
                    }
                    key = buildValue(valueList, typeKeyPair.getLeft(), typeKeyPair.getRight(),
                            v.getUuid() + "Key", content);
                }
                addPairToValuesInMap(valuesInMap, key, value, count++);
            }
        }
        mapValueFilled.setSuggestedContent(new CollectionContent(valuesInMap));

        SequenceValueExpressions mapSequenceValueExpressionsFilled = z3ContextManager.createSequenceValueExpressionsWithFilledValue(mapValueFilled);
        SequenceValueExpressions mapSequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
        // The original map's sequence must equal the filled copy's, which binds the solver to the
        // rebuilt pairs.
        z3ContextManager.addConstraint(context.mkEq(mapSequenceValueExpressionsFilled.getLastExpression(),
                mapSequenceValueExpressions.getLastExpression()));
        mapSequenceValueExpressions.shareSameIdsRelated(mapSequenceValueExpressionsFilled);
        // A key set, values view or entry set has as many items as the map has pairs, so the two
        // sequence lengths are equated.
        z3ContextManager.addConstraint(context.mkEq(context.mkLength(mapSequenceValueExpressions.getLastExpression()),
                context.mkLength(resultSequenceValueExpressions.getLastExpression())));

    }

    /**
     * Makes a placeholder of the given class and generic type with optional suggested content; it
     * is appended to valueList as well as returned.
     */
    private Value buildValue(List<Value> valueList, String valueType, String genericValueType, String uuid, Content content) {
        Value value = Value.builder()
                .ixnevioType(IxnevioType.getIxnevioType(valueType))
                .valueType(valueType)
                .genericValueType(genericValueType)
                .suggestedContent(content)
                .uuid(uuid)
                .build();

        valueList.add(value);
        return value;
    }

    private void addPairToValuesInMap(List<Value> valuesInMap, Value key, Value value, int count) {
        Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR)
                .suggestedContent(new PairContent(key, value))
                .uuid(this.mapValue.getUuid() + "-item" + count).build();
        valuesInMap.add(pairValue);
    }

    /**
     * Mirrors the second check: the model's map pairs are projected into a filled copy of the
     * result, and the result's sequence must equal that copy, with lengths equated as well.
     */
    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();
        SequenceValueExpressions mapSequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(mapValue);
        z3ContextManager.evaluateCollection(model, new ArrayList<>(), mapSequenceValueExpressions);
        CollectionContent collectionContent = (CollectionContent) mapValue.getSuggestedContent();
        List<Value> values = collectionContent.getValues();
        var resultValueFilled = resultValue.copy();

        resultValueFilled.setUuid(this.resultValue.getUuid() + "copy");

        List<Value> valuesInResult;
        if (type == MAP_KEY_VALUE_TYPE.ENTRY) {
            valuesInResult = values;
        } else {
            valuesInResult = new ArrayList<>();

            for (Value entry : values) {
                PairContent pairContent = (PairContent) entry.getContent();
                if (type == MAP_KEY_VALUE_TYPE.KEY) {
                    valuesInResult.add(pairContent.getKey());
                } else {
                    valuesInResult.add(pairContent.getValue());
                }
            }
        }
        resultValueFilled.setSuggestedContent(new CollectionContent(valuesInResult));

        SequenceValueExpressions resultSequenceValueExpressionsFilled =
                z3ContextManager.createSequenceValueExpressionsWithFilledValue(resultValueFilled);
        SequenceValueExpressions resultSequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(resultValue);
        z3ContextManager.addConstraint(context.mkEq(resultSequenceValueExpressionsFilled.getLastExpression(),
                resultSequenceValueExpressions.getLastExpression()));
        z3ContextManager.addConstraint(context.mkEq(context.mkLength(mapSequenceValueExpressions.getLastExpression()),
                context.mkLength(resultSequenceValueExpressions.getLastExpression())));
    }

}
