/*
 * Models a stream collect through a toMap collector while building method paths. Each item runs
 * through the key and value functions, entries that share a key are combined by the merge function
 * when one is given, and the result becomes a collection of map-entry pair values. handle types
 * the result and derives key and value lists with processListBasedOnInstructions. It then
 * optionally seeds and orders the map from the supplier through getMapFromSupplier, and builds
 * entries in constructMapValueMap. A false return means the key or value function could not be
 * evaluated.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.collect;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MapCollectorContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionConstructor;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.InvokeDynamicHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerFactory;
import ai.ixnevio.core.smt.z3.expression.ValueObjectConversionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class CollectToMapHandler implements CollectCollectorHandler {
    /**
     * Holds the collector's key, value, optional merge and optional supplier stack values plus the
     * declared return class; every step of handle reads it.
     */
    private final MapCollectorContent mapCollectorContent;


    public CollectToMapHandler(MapCollectorContent mapCollectorContent) {
        this.mapCollectorContent = mapCollectorContent;
    }

    @Override
    public boolean handle(MethodPathBuilderContext methodPathBuilderContext, List<Value> itemValuesToProcess, Value originalListValue, Value valueExpectedToBeReturned) {
        valueExpectedToBeReturned.setIxnevioType(IxnevioType.COLLECTION);
        valueExpectedToBeReturned.setValueType(mapCollectorContent.getCollectorReturnClass());
        // Typing happens before any early return, so the result stays typed even on an empty or
        // rejected path.
        valueExpectedToBeReturned.setGenericValueType(findMapGenericTypes(mapCollectorContent, originalListValue.getGenericValueType()));
        // With no items there is nothing to map: a known empty list gives an empty collection, and
        // an unknown list is linked to the result.
        if (itemValuesToProcess.isEmpty()) {
            if (originalListValue.getSuggestedContent() == null) {
                CollectToCollectionHandler.specifySequencesToBeEquals(methodPathBuilderContext, originalListValue, valueExpectedToBeReturned);
            } else {
                valueExpectedToBeReturned.setSuggestedContent(new CollectionContent(new ArrayList<>()));
            }
            return true;
        }
        // Both lists follow item order, so index i of keyList and valueList belongs to the same
        // item; a null from either means the function kind is not understood and the path is
        // rejected below.
        List<Value> keyList = processListBasedOnInstructions(itemValuesToProcess, mapCollectorContent.getKeyStackValue(), methodPathBuilderContext);
        List<Value> valueList = processListBasedOnInstructions(itemValuesToProcess, mapCollectorContent.getValueStackValue(), methodPathBuilderContext);

        boolean supplyFunctionExist = mapCollectorContent.getSupplyStackValue() != null;

        if (keyList == null || valueList == null) {
            return false;
        }
        // Pairing by index below relies on equal sizes.
        if (keyList.size() != valueList.size()) {
            return false;
        }
        Map rawMap = null;
        // The supplier's map value supplies the result class and any known initial content; that
        // content is converted to a live Map so later puts follow that map's own key ordering.
        if (supplyFunctionExist) {
            Value returnMap = getMapFromSupplier(methodPathBuilderContext, mapCollectorContent.getSupplyStackValue());
            if (returnMap != null) {
                valueExpectedToBeReturned.setValueType(returnMap.getValueType());
                if (returnMap.getSuggestedContent() != null) {
                    valueExpectedToBeReturned.setSuggestedContent(returnMap.getSuggestedContent());
                    rawMap = (Map) ValueObjectConversionUtil.convertValueToObject(valueExpectedToBeReturned, false);
                }
            }
        }

        Map<Object, Value> mapValueMap = constructMapValueMap(methodPathBuilderContext, mapCollectorContent, valueExpectedToBeReturned, keyList, valueList, rawMap);

        List<Value> mapValues;
        // Walking rawMap's keys reproduces the supplier map's ordering; keys that were only in the
        // supplier's initial content and never produced by an item have no pair value and are left
        // out. Without a supplier the HashMap iteration order is used.
        if (rawMap != null) {
            mapValues = new ArrayList<>();
            for (Object key : rawMap.keySet()) {
                if (mapValueMap.containsKey(key)) {
                    mapValues.add(mapValueMap.get(key));
                }
            }
        } else {
            mapValues = new ArrayList<>(mapValueMap.values());
        }
        valueExpectedToBeReturned.setSuggestedContent(new CollectionContent(mapValues));

        return true;
    }

    /**
     * Builds one Map.Entry-typed PAIR value per distinct key content and mirrors each put into
     * rawMap as plain content values. Example: keys [a, b, a] with values [1, 2, 3] and a summing
     * merge give a→(a, 4) and b→(b, 2); with no merge function the later item replaces the earlier
     * one, giving a→(a, 3).
     */
    private Map<Object, Value> constructMapValueMap(MethodPathBuilderContext methodPathBuilderContext, MapCollectorContent mapCollectorContent, Value valueExpectedToBeReturned, List<Value> keyList, List<Value> valueList, Map rawMap) {
        boolean mergeFunctionExist = mapCollectorContent.getMergeStackValue() != null;
        Map<Object, Value> mapValueMap = new HashMap<>();
        for (int i = 0; i < keyList.size(); i++) {
            Value keyValue = keyList.get(i);
            Object keyValueObject = keyValue.getContentValue();
            if (mergeFunctionExist && mapValueMap.containsKey(keyValueObject)) {//Apply Merge function if key duplicated
                Value valuePair = mapValueMap.get(keyValueObject);
                // The stored entry's value is the first merge argument and the current item's
                // value the second, the old-then-new order a toMap merge function receives.
                Value value1 = ((PairContent) valuePair.getContent()).getValue();
                Value value2 = valueList.get(i);
                Value newValue = processBinaryMergeOperation(methodPathBuilderContext, mapCollectorContent.getMergeStackValue(), value1, value2);
                //Override Map<? Entry>
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(keyValue, newValue))
                        .valueType("java.util.Map$Entry")
                        .genericValueType(valueExpectedToBeReturned.getGenericValueType())
                        .build();
                mapValueMap.put(keyValueObject, pairValue);
                if (rawMap != null) {
                    rawMap.put(keyValueObject, newValue.getContentValue());
                }
            } else {
                Value pairValue = Value.builder()
                        .ixnevioType(IxnevioType.PAIR)
                        .content(new PairContent(keyValue, valueList.get(i)))
                        .valueType("java.util.Map$Entry")
                        .genericValueType(valueExpectedToBeReturned.getGenericValueType())
                        .build();
                mapValueMap.put(keyValueObject, pairValue);
                if (rawMap != null) {
                    rawMap.put(keyValueObject, valueList.get(i).getContentValue());
                }
            }
        }
        return mapValueMap;
    }


    /**
     * Turns each item into the given function's result. A lambda or method reference runs once per
     * item, and the right side of each returned pair is kept; Function.identity() yields a copy of
     * the items themselves. Any other function, or one without a real value, gives null.
     */
    private List<Value> processListBasedOnInstructions(List<Value> itemValuesToProcess, StackValue stackValue, MethodPathBuilderContext methodPathBuilderContext) {
        if (stackValue instanceof InvokeDynamicStackValue) {
            InvokeDynamicStackValue invokeDynamicStackValue = (InvokeDynamicStackValue) stackValue;
            List<Pair<Value, Value>> resultsFromInvokeDynamic = InvokeDynamicHandlerUtil.executeInvokeDynamicForEachItems(itemValuesToProcess, invokeDynamicStackValue, methodPathBuilderContext);
            return resultsFromInvokeDynamic.stream().map(Pair::getRight).toList();
        }
        Value realValue = stackValue.getRealValue();
        if (realValue == null) {
            return null;
        }
        Content content = realValue.getSuggestedContent();
        if (content instanceof StaticMethodReturnContent) {
            StaticMethodReturnContent staticMethodReturnContent = (StaticMethodReturnContent) content;
            if ("identity".equals(staticMethodReturnContent.getMethod()) && "java.util.function.Function".equals(staticMethodReturnContent.getTarget())) {
                return new ArrayList<>(itemValuesToProcess);
            }
        }
        return null;
    }

    /**
     * Reuses the generic arguments of an incoming map-entry element type as they are; otherwise
     * key and value types come from the functions. Example: elements typed java.lang.String, a key
     * lambda returning java.lang.Integer and an identity value function give "java.lang.Integer,
     * java.lang.String".
     */
    private String findMapGenericTypes(MapCollectorContent mapCollectorContent, String defType) {
        ImmutablePair<String, String> pair = ClassUtil.extractClassAndGeneric(defType);
        if (TypeUtil.isMapEntry(pair.getLeft()) && pair.getRight() != null) {
            return pair.getRight();
        }
        String keyType = findTypeBasedOnStackValue(mapCollectorContent.getKeyStackValue(), defType);
        String valueType = findTypeBasedOnStackValue(mapCollectorContent.getValueStackValue(), defType);
        return keyType + ", " + valueType;
    }

    /**
     * Uses the whole defType, or java.lang.Object when it is null, unless the function is a lambda
     * or method reference, whose call's return class type is taken instead.
     */
    private String findTypeBasedOnStackValue(StackValue stackValue, String defType) {
        if (defType == null) {
            defType = "java.lang.Object";
        }
        String type = defType;
        if (stackValue instanceof InvokeDynamicStackValue) {
            InvokeDynamicStackValue invokeDynamicStackValue = (InvokeDynamicStackValue) stackValue;
            type = invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction().getReturnOfMethodCall().getClassType();
        }

        return type;
    }

    /**
     * Runs the supplier's call through InstructionHandlerFactory so its result gets a real value.
     * It reads that value from the constructed variable for a constructor and from the call's
     * return otherwise, and gives null when neither exists.
     */
    private Value getMapFromSupplier(MethodPathBuilderContext methodPathBuilderContext, StackValue supplyStackValue) {
        if (supplyStackValue instanceof InvokeDynamicStackValue) {
            InvokeDynamicStackValue invokeDynamicStackValue = (InvokeDynamicStackValue) supplyStackValue;
            MethodCallInstruction methodCallInstruction = invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction();
            if (methodCallInstruction == null) {
                return null;
            }
            InstructionHandlerFactory.handle(methodPathBuilderContext, methodCallInstruction);
            if (methodCallInstruction instanceof MethodCallInstructionConstructor) {
                MethodCallInstructionConstructor constructor = (MethodCallInstructionConstructor) methodCallInstruction;
                return constructor.getVariable().getRealValue();
            } else if (methodCallInstruction.getReturnOfMethodCall() != null) {
                return methodCallInstruction.getReturnOfMethodCall().getRealValue();
            }
        }
        return null;
    }


    /**
     * Evaluates the merge lambda by writing both values into the parameter stack values of its
     * call instruction and running it. The same instruction serves every duplicate key, so those
     * parameters are overwritten each time. Without exactly two parameters, or when the function
     * is not a lambda or method reference, value2 is returned, letting the newer value win.
     */
    private Value processBinaryMergeOperation(MethodPathBuilderContext methodPathBuilderContext, StackValue mergeStackValue, Value value1, Value value2) {
        if (mergeStackValue instanceof InvokeDynamicStackValue) {
            InvokeDynamicStackValue invokeDynamicStackValue = (InvokeDynamicStackValue) mergeStackValue;
            MethodCallInstruction methodCallInstructionInternalMethod = invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction();
            if (methodCallInstructionInternalMethod.getParameters().size() != 2) {
                log.warn("Error: toMap merge function is BinaryOperation function and must have 2 parameters {}", mergeStackValue);
                return value2;
            }
            // Feed two values
            methodCallInstructionInternalMethod.getParameters().get(0).getParserStackValue().setRealValue(value1);
            methodCallInstructionInternalMethod.getParameters().get(1).getParserStackValue().setRealValue(value2);

            InstructionHandlerFactory.handle(methodPathBuilderContext, methodCallInstructionInternalMethod);
            return methodCallInstructionInternalMethod.getReturnOfMethodCall().getRealValue();
        }
        log.warn("Error: toMap merge function stackValue is not InvokeDynamicStackValue. mergeStackValue {}", mergeStackValue);
        return value2;

    }

}
