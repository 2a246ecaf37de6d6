/*
 * Models keySet, values or entrySet on a map, producing a collection from the map's pairs. With a
 * concrete suggested map, or a symbolic one with tracked pairs, the result's suggested list is
 * built at once. A symbolic map with no tracked pairs only gets the result's element type set and
 * both symbols created, and it flags that more checks are needed. The second check reads the
 * result from a model and rebuilds the map around it. The third reads the map from a model and
 * rebuilds the result, and each asserts the rebuilt sequence and lengths equal to the symbolic
 * ones.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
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
    private final Value sourceMap;
    private final Value resultCollection;
    /**
     * Chooses whether keys, values or whole entries form the result.
     */
    private final MAP_KEY_VALUE_TYPE valueType;

    /**
     * Set only when create finds no tracked pairs; isNecessaryMoreCheck reports it.
     */
    private boolean secondCheckNeeded;

    public enum MAP_KEY_VALUE_TYPE{
        KEY, VALUE, ENTRY;
    }

    public MapKeySetOrEntrySetOrValuesExpressionCreator(Value sourceMap, Value resultCollection, MAP_KEY_VALUE_TYPE valueType) {
        this.sourceMap = sourceMap;
        this.resultCollection = resultCollection;
        this.valueType = valueType;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Boolean toBeReturned;
        if ((toBeReturned = ExpressionCreatorUtil.checkCollectionValue(sourceMap, solver)) != null) return toBeReturned;
        if (sourceMap.getSuggestedContent() != null) {
            // The concrete path needs no model, so no further check is flagged.
            CollectionContent collectionContent = (CollectionContent) sourceMap.getSuggestedContent();
            List<Value> valueList = collectionContent.getValues();
            List<Value> newValueList;
            if (valueType == MAP_KEY_VALUE_TYPE.KEY) {
                // Every element of the map's list is expected to hold PairContent.
                newValueList = valueList.stream().map(entry -> ((PairContent)entry.getContent()).getKey())
                        .collect(Collectors.toCollection(ArrayList::new));
            }
            else if (valueType == MAP_KEY_VALUE_TYPE.VALUE) {
                newValueList = valueList.stream().map(entry -> ((PairContent)entry.getContent()).getValue())
                        .collect(Collectors.toCollection(ArrayList::new));
            }
            else newValueList = valueList;
            resultCollection.setSuggestedContent(new CollectionContent(newValueList));
        }
        else {
            ArraySymbol arrayValue = solver.createArrayCollectionExpr(sourceMap);
            Collection<Value> pairValueList = arrayValue.getEntries().values();
            // A symbolic map without tracked pairs has no elements to copy, so the result cannot
            // be built yet.
            if (pairValueList.isEmpty()) {
                // No known entries yet: only set the element type and rebuild the content in a further check
                ImmutablePair<String, String> classAndGenericValues =
                        ClassUtil.extractMapKeyValuePairFromGenericValue(sourceMap.getGenericValueType());
                if (classAndGenericValues == null) {
                    // An unparsable generic type falls back to Object for both key and value.
                    classAndGenericValues = ImmutablePair.of(Object.class.getName(), Object.class.getName());
                }
                // For ENTRY the element type wraps the map's whole generic type, so a map generic
                // G gives java.util.Map$Entry<G>.
                if (valueType == MAP_KEY_VALUE_TYPE.ENTRY) resultCollection.setGenericValueType("java.util.Map$Entry<" + sourceMap.getGenericValueType() + ">");
                else if (valueType == MAP_KEY_VALUE_TYPE.KEY) resultCollection.setGenericValueType(classAndGenericValues.getLeft());
                else resultCollection.setGenericValueType(classAndGenericValues.getRight());
                // Both collections get their symbols in this pass, before any model is read.
                solver.createArrayCollectionExpr(sourceMap);
                solver.createArrayCollectionExpr(resultCollection);
                secondCheckNeeded = true;
            }
            else {
                List<Value> newValueList = new ArrayList<>();
                // Pairs come from the tracked entries in the order the entries collection yields
                // them.
                for (Value pairValue : pairValueList) {
                    PairContent pairContent = (PairContent) pairValue.getContent();
                    if (valueType == MAP_KEY_VALUE_TYPE.KEY) {
                        newValueList.add(pairContent.getKey());
                    }
                    else if (valueType == MAP_KEY_VALUE_TYPE.VALUE) {
                        newValueList.add(pairContent.getValue());
                    }
                    else newValueList.add(pairValue);
                }
                resultCollection.setSuggestedContent(new CollectionContent(newValueList));
            }
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return secondCheckNeeded;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        Context context = solver.getContext();
        // Evaluating the result symbol in the model fills the result's suggested content, which
        // the next line reads.
        ArraySymbol arrayValue = solver.createArrayCollectionExpr(resultCollection);
        solver.evaluateCollection(model, new ArrayList<>(), arrayValue);
        List<Value> valueList = ((CollectionContent)resultCollection.getSuggestedContent()).getValues();

        // The rebuilt map is a copy whose uuid has the suffix copy, so the source map keeps its
        // own symbol.
        Value map = sourceMap.copy();
        map.setUuid(sourceMap.getUuid()+"copy");
        List<Value> newValues;
        if (valueType == MAP_KEY_VALUE_TYPE.ENTRY) {
            // Entry elements are already pairs and are used as they are.
            newValues = valueList;
        }
        else {
            ImmutablePair<String, String> keyValueClass =
                    ClassUtil.extractMapKeyValuePairFromGenericValue(sourceMap.getGenericValueType());
            if (keyValueClass == null) {
                keyValueClass = ImmutablePair.of(Object.class.getName(), Object.class.getName());
            }
            ImmutablePair<String, String> keyClassAndGenericValue =
                    ClassUtil.extractClassAndGeneric(keyValueClass.getLeft());
            ImmutablePair<String, String> valueClassAndGenericValue =
                    ClassUtil.extractClassAndGeneric(keyValueClass.getRight());
            newValues = new ArrayList<>();
            // index counts processed elements and drives both VALUE keys and pair uuids.
            int index = 0;
            List<Value> keyValueList = new ArrayList<>();
            for (Value value : valueList) {
                Value keyValue;
                Value valueValue;
                // For KEY each model element is a key paired with a fresh, open value placeholder.
                if (valueType == MAP_KEY_VALUE_TYPE.KEY) {
                    keyValue = value;
                    valueValue = createElementValue(
                            classLoader,
                            keyValueList,
                            valueClassAndGenericValue.getLeft(),
                            valueClassAndGenericValue.getRight(),
                            value.getUuid()+"Value",
                            null
                    );
                } else {
                    valueValue = value;
                    Content keyContent = null;
                    // For VALUE each element gets an integer key equal to its position, so values
                    // [a, b] become pairs (0, a) and (1, b), keeping the keys distinct.
                    if (valueType == MAP_KEY_VALUE_TYPE.VALUE) {
                        keyContent = RegularContent.create(index);
                    }
                    keyValue = createElementValue(
                            classLoader,
                            keyValueList,
                            keyClassAndGenericValue.getLeft(),
                            keyClassAndGenericValue.getRight(),
                            value.getUuid()+"Key",
                            keyContent
                    );
                }
                // Each pair's uuid is the source map uuid plus -item and the position, for example
                // -item0 and -item1.
                addPairItem(newValues, keyValue, valueValue, index++);
            }
        }
        map.setSuggestedContent(new CollectionContent(newValues));
        ArraySymbol mapArray = solver.createCollectionFromValue(map);
        ArraySymbol sourceMapArray = solver.createArrayCollectionExpr(sourceMap);
        // Equating the sequences ties the source map to the pairs rebuilt from the model's result
        // elements.
        solver.addAssertion(context.mkEq(mapArray.getSeq(), sourceMapArray.getSeq()));
        sourceMapArray.copyFrom(mapArray);
        // Equal lengths keep the map and the derived collection the same size, with one element
        // per pair.
        solver.addAssertion(context.mkEq(context.mkLength(sourceMapArray.getSeq()),
                context.mkLength(arrayValue.getSeq())));
    }

    /**
     * Builds a typed value with optional suggested content and records it in the given list.
     */
    private Value createElementValue(ClassLoader classLoader, List<Value> valueList, String valueClass, String genericValue, String uuid, Content content) {
        Value value = Value.builder()
                .ixnevioType(IxnevioType.getIxnevioType(classLoader, valueClass))
                .valueType(valueClass)
                .genericValueType(genericValue)
                .suggestedContent(content)
                .uuid(uuid)
                .build();
        valueList.add(value);
        return value;
    }

    /**
     * Appends a pair with suggested, not actual, content.
     */
    private void addPairItem(List<Value> valueList, Value key, Value value, int index) {
        Value itemValue = Value.builder()
                .ixnevioType(IxnevioType.PAIR)
                .suggestedContent(new PairContent(key, value))
                .uuid(sourceMap.getUuid()+"-item"+index)
                .build();
        valueList.add(itemValue);
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        Context context = solver.getContext();
        ArraySymbol arrayValue = solver.createArrayCollectionExpr(sourceMap);
        solver.evaluateCollection(model, new ArrayList<>(), arrayValue);
        // Evaluation fills the map's suggested content, which is read here as a list of pairs.
        List<Value> valueList = ((CollectionContent)sourceMap.getSuggestedContent()).getValues();

        Value set = resultCollection.copy();
        set.setUuid(resultCollection.getUuid()+"copy");
        List<Value> newValues;
        if (valueType == MAP_KEY_VALUE_TYPE.ENTRY) {
            newValues = valueList;
        }
        else {
            newValues = new ArrayList<>();
            for (Value value : valueList) {
                // Pairs are read from actual content here, not suggested content.
                PairContent pairContent = (PairContent) value.getContent();
                if (valueType == MAP_KEY_VALUE_TYPE.KEY) newValues.add(pairContent.getKey());
                else newValues.add(pairContent.getValue());
            }
        }
        set.setSuggestedContent(new CollectionContent(newValues));
        ArraySymbol setArray = solver.createCollectionFromValue(set);
        // Equating the rebuilt set's sequence with the result's sequence ties the result to the
        // model's map pairs.
        ArraySymbol resultSetArray = solver.createArrayCollectionExpr(resultCollection);
        solver.addAssertion(context.mkEq(setArray.getSeq(), resultSetArray.getSeq()));
        // As in the second check, lengths are asserted equal, with one result element per map
        // pair.
        solver.addAssertion(context.mkEq(context.mkLength(arrayValue.getSeq()),
                context.mkLength(resultSetArray.getSeq())));
    }
}
