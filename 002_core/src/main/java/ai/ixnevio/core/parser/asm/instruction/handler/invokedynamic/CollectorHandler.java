/*
 * Models Stream.collect by reading the collector from the call's first argument and building the
 * result from the stream's element values. List, set and collection collectors give a
 * CollectionContent, sorted and deduplicated for TreeSet and deduplicated for other Set types.
 * toMap zips key and value mapper outputs into PAIR values, and joining concatenates concrete
 * element contents into a string. When there are no elements and the source has no suggested
 * content, the result's array symbol is tied to the source's by an equality assertion in the SMT
 * solver instead of getting content.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent.COLLECTOR_TYPE;
import ai.ixnevio.core.extractor.input.value.content.MapCollectorContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.smt.z3.ArraySymbol;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Handles Java stream collection operations.
 * Supports collectors: toList, toSet, toCollection, toMap, joining
 * 
 * Examples:
 * <pre>
 * List<String> list = stream.collect(Collectors.toList());
 * Map<K, V> map = stream.collect(Collectors.toMap(...));
 * String joined = stream.collect(Collectors.joining(","));
 * </pre>
 */
public class CollectorHandler extends BaseStreamHandler {

    /**
     * Unlike the base version, a depth-0 array symbol yields no elements, so the collection stays
     * empty and the collection and map builders link the result to the source in the solver.
     */
    @Override
    protected boolean collectOperand(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, Value operand, Value result, List<Value> collection) {
        ArraySymbol rootArr = methodExecutionState.getSmtSolver().createArrayCollectionExpr(operand);
        if (rootArr.getDepth() != 0) {
            rootArr.collectValues(collection);
        }
        return false;
    }

    @Override
    protected boolean processWithCollection(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, List<Parameter2> parameters, List<Value> collection, Value result, Value operand) {
        // Reads the collector from the instruction's own first parameter; the parameters argument
        // is not used.
        Parameter2 parameter2 = methodCallInstruction.getParameters().get(0);
        Value value = parameter2.getParserStackValue().getValue();
        if (value == null) {
            return false;
        }
        if (value.getContent() instanceof CollectorContent collectorContent) {
            COLLECTOR_TYPE collectorType = collectorContent.getCollectorType();
            if (collectorType == COLLECTOR_TYPE.TO_LIST || collectorType == COLLECTOR_TYPE.TO_SET || collectorType == COLLECTOR_TYPE.TO_COLLECTION) {
                return buildCollection(classLoader, methodExecutionState, collectorContent, collection, operand, result);
            }
            if (collectorType == COLLECTOR_TYPE.TO_MAP && collectorContent instanceof MapCollectorContent mapCollectorContent) {
                return buildMap(classLoader,
                    methodExecutionState, mapCollectorContent,
                    collection, operand, result);
            }
            if (collectorType == COLLECTOR_TYPE.JOINING) {
                // The stream call's result is passed in the slot this method names operand.
                return buildJoinedString(classLoader, collectorContent, collection, result, methodExecutionState);
            }
        }
        // Reached for values without CollectorContent and for unhandled collector types, including
        // TO_MAP without MapCollectorContent.
        return false;
    }

    /**
     * Sets the result's kind, class and generic type before looking at the elements, so these hold
     * even for an empty stream.
     */
    private boolean buildCollection(ClassLoader classLoader, MethodExecutionState executionState, CollectorContent collectorContent, List<Value> collection, Value operand, Value result) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        result.setIxnevioType(IxnevioType.COLLECTION);
        result.setValueType(classLoader, collectorContent.getCollectorReturnClass());
        result.setGenericValueType(operand.getGenericValueType());
        // TODO: what if no collection elements?
        if (collection.isEmpty()) {
            // With no elements and no suggested content the source's elements are unknown, so
            // result is tied to it in the solver; when the source's content is known, result gets
            // no suggested content.
            if (operand.getSuggestedContent() == null) {
                linkValues(executionState, operand, result);
            }
            return true;
        }
        // TreeSet is tested before the general Set check because it is also a Set and needs
        // sorting as well as deduplication.
        if (TreeSet.class.getName().equals(collectorContent.getCollectorReturnClass())) {
            List<Value> resultCollection = sortedUnique(collection);
            result.setSuggestedContent(new CollectionContent(resultCollection));
        } else {
            if (typeUtil.isSetSubType(collectorContent.getCollectorReturnClass())) {
                List<Value> resultCollection = deduplicate(collection);
                result.setSuggestedContent(new CollectionContent(resultCollection));
            } else {
                // Other collection classes keep every element in stream order, duplicates
                // included.
                result.setSuggestedContent(new CollectionContent(collection));
            }
        }
        return true;
    }

    /**
     * Builds array symbols for source and result, makes the result's symbol share the source's ids
     * and asserts their sequences equal, so a constraint on either sequence applies to both.
     */
    private static void linkValues(MethodExecutionState executionState, Value operand, Value result) {
        Z3Solver smtSolver = executionState.getSmtSolver();
        ArraySymbol rootArr = smtSolver.createArrayCollectionExpr(operand);
        Expr seq0 = rootArr.getSeq();
        ArraySymbol rArr = smtSolver.createArrayCollectionExpr(result);
        rArr.shareIds(rootArr);
        Expr seq1 = rArr.getSeq();
        BoolExpr eqSeq = smtSolver.getContext().mkEq(seq0, seq1);
        smtSolver.addAssertion(eqSeq);
    }

    /**
     * Concrete values go into a TreeSet by natural order, so they must be mutually comparable;
     * equal values collapse, and the HashMap keeps the last Value seen for each. Symbolic elements
     * are deduplicated by UUID and come first in encounter order, followed by the sorted concrete
     * ones. Example: [3, s, 1, 3] with s symbolic gives [s, 1, 3].
     */
    private List<Value> sortedUnique(List<Value> collection) {
        Map<Object, Value> map = new HashMap<>();
        List<Value> res = new ArrayList<>();
        Set<String> symbolIdSet = new HashSet<>();
        TreeSet<Object> objects = new TreeSet<>();
        for (Value t : collection) {
            Object regularValue = extractRegularValue(t);
            if (regularValue != null) {
                map.put(regularValue, t);
                objects.add(regularValue);
            } else {
                if (!symbolIdSet.contains(t.getUuid())) {
                    symbolIdSet.add(t.getUuid());
                    res.add(t);
                }
            }
        }
        // Sorted values are looked up in the map so the original Value objects, not raw contents,
        // are returned.
        for (Object object : objects) {
            res.add(map.get(object));
        }
        return res;
    }

    /**
     * Keeps the first occurrence of each element in stream order, comparing concrete elements by
     * content value and symbolic ones by UUID. Example: [1, s, 1, s] gives [1, s].
     */
    private List<Value> deduplicate(List<Value> collection) {
        List<Value> res = new ArrayList<>();
        Set<Object> addedObjectSet = new HashSet<>();
        Set<String> symbolIdSet = new HashSet<>();
        for (Value t : collection) {
            Object regularValue = extractRegularValue(t);
            if (regularValue != null) {
                if (!addedObjectSet.contains(t.getContentValue())) {
                    addedObjectSet.add(t.getContentValue());
                    res.add(t);
                }
            } else {
                if (!symbolIdSet.contains(t.getUuid())) {
                    symbolIdSet.add(t.getUuid());
                    res.add(t);
                }
            }
        }
        return res;
    }

    /**
     * Returns an element's concrete Java value, its RegularContent value first and then any object
     * returned by reflection; null marks the element as symbolic for the two dedup methods.
     */
    private Object extractRegularValue(Value symbol) {
        if (symbol.getContent() instanceof RegularContent regularContent) {
            return regularContent.getValue();
        }
        if (symbol.getObjectReturnedUsingReflection() != null) {
            return symbol.getObjectReturnedUsingReflection();
        }
        return null;
    }

    /**
     * The generic type becomes "K, V" from the key and value mappers. A known empty source yields
     * an empty map content, and an unknown source is linked to the result.
     */
    private boolean buildMap(ClassLoader classLoader, MethodExecutionState executionState, MapCollectorContent collectorContent, List<Value> collection, Value operand, Value result) {
        result.setIxnevioType(IxnevioType.COLLECTION);
        result.setValueType(classLoader, collectorContent.getCollectorReturnClass());
        String genericValueType = describeMapTypes(collectorContent, operand.getGenericValueType());
        result.setGenericValueType(genericValueType);
        if (collection.isEmpty()) {
            if (operand.getSuggestedContent() == null) {
                linkValues(executionState, operand, result);
            } else {
                result.setSuggestedContent(new CollectionContent(new ArrayList<>()));
            }
            return true;
        }
        // Key and value lists are built separately and paired by index, so both mappers must
        // resolve and yield lists of equal length; otherwise the call returns false and result
        // keeps only its type.
        List<Value> keys = resolveStackValues(classLoader, collection, collectorContent.getKeyStackValue(), executionState);
        List<Value> values = resolveStackValues(classLoader, collection, collectorContent.getValueStackValue(), executionState);
        if (keys == null || values == null) {
            return false;
        }
        if (keys.size() != values.size()) {
            return false;
        }

        List<Value> vals = new ArrayList<>();
        // Example: key outputs [ka, kb] and value outputs [va, vb] give [(ka, va), (kb, vb)].
        for (int i = 0; i < keys.size(); i++) {
            Value keyValue = keys.get(i);
            Value valueValue = values.get(i);
            vals.add(Value.builder().ixnevioType(IxnevioType.PAIR).content(new PairContent(keyValue, valueValue)).build());
        }
        result.setSuggestedContent(new CollectionContent(vals));
        // TODO: what if collection is stream - what we can do from here?
        return true;
    }

    /**
     * A lambda mapper is applied to every element and the right side of each resulting pair is
     * returned; Function.identity returns a new list of the elements; any other mapper, or a stack
     * value without a value, gives null.
     */
    private List<Value> resolveStackValues(ClassLoader classLoader, List<Value> collection, StackValue stackValue, MethodExecutionState executionState) {
        if (stackValue instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
            StreamElementResolver resolver = new StreamElementResolver(classLoader);
            List<Pair<Value, Value>> values = resolver.mapValuesThroughLambda(collection, invokeDynamicStackValue,
                executionState);
            return values.stream().map(Pair::getRight).toList();
        }
        Value tValue = stackValue.getValue();
        if (tValue == null) {
            return null;
        }
        if (tValue.getSuggestedContent() instanceof StaticMethodReturnContent mrContent) {
            if ("identity".equals(mrContent.getMethod())
                && Function.class.getName().equals(mrContent.getTarget())) {
                return new ArrayList<>(collection);
            }
        }
        return null;
    }

    /**
     * Example: with operand generic type java.lang.String, a lambda key mapper whose call returns
     * type T and a non-lambda value mapper give "T, java.lang.String".
     */
    private String describeMapTypes(MapCollectorContent mapCollectorContent, String defValue) {
        String k = describeType(mapCollectorContent.getKeyStackValue(), defValue);
        String v = describeType(mapCollectorContent.getValueStackValue(), defValue);
        return k + ", " + v;
    }

    /**
     * A lambda mapper contributes the class type of its call's return; any other mapper falls back
     * to defValue, which becomes Object when the source has no generic type.
     */
    private String describeType(StackValue stackValue, String defValue) {
        if (defValue == null) {
            defValue = Object.class.getName();
        }
        String type = defValue;
        if (stackValue instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
            type = invokeDynamicStackValue.getMethodCallInstruction().getReturnOfMethodCall().getClassType();
        }
        return type;
    }

    /**
     * The string is built only when every element is filled; otherwise a solver failure is
     * reported, and result keeps its new type without content while true is still returned.
     */
    private boolean buildJoinedString(ClassLoader classLoader, CollectorContent collectorContent, List<Value> collection, Value operand, MethodExecutionState executionState) {
        List<Value> values = collectorContent.getValues();
        String parameter1 = "";
        String parameter2 = "";
        String parameter3 = "";
        // By position the collector values give the delimiter, prefix and suffix for
        // Collectors.joining; entries that are null or not read stay empty strings.
        if (!values.isEmpty()) {
            parameter1 = values.get(0).getContentValue() == null ? parameter1 : (String) values.get(0).getContentValue();
            if (values.size() > 1) {
                parameter2 = values.get(1).getContentValue() == null ? parameter2 : (String) values.get(1).getContentValue();
                parameter3 = values.get(2).getContentValue() == null ? parameter3 : (String) values.get(2).getContentValue();
            }
        }

        operand.setIxnevioType(IxnevioType.BASIC);
        operand.setValueType(classLoader, collectorContent.getCollectorReturnClass());
        // An empty stream passes allMatch, so it joins to just prefix plus suffix.
        boolean isFilled = collection.stream().allMatch(Value::isFilled);
        if (isFilled) {
            // Example: contents [a, b] with delimiter ",", prefix "[" and suffix "]" give "[a,b]".
            String str = collection.stream().map(v -> v.getContentValue() == null ? null : v.getContentValue().toString()).collect(Collectors.joining(parameter1, parameter2, parameter3));
            operand.setContent(RegularContent.create(str));
            return true;
        }
        executionState.getSmtSolver().reportFailure(ExpressionCreatorFailureReasons.STREAM_COLLECT_JOINING_FAILURE);
        return true;
    }
}
