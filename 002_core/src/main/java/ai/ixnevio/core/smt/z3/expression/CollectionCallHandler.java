/*
 * Turns calls on Java collections, maps, queues and map entries into solver constraints by
 * building a matching creator and handing it to solver.applyCreator, whose boolean result is
 * returned. Static factory calls are routed through resolveDispatchArity, instance calls by
 * argument count from zero to three and then by method name, and one-argument constructor calls by
 * the argument's declared type. Where one name has several meanings, the caller's value type picks
 * the creator, checked through a TypeUtil built from the stored class loader. A call that matches
 * no case returns false, and constructor calls return nothing.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionAddAllCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionAppendAllCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionAddCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionAddIfAbsentCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionClearExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionContainsAllExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionContainsCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionContentCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionIsEmptyCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionPopLastExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionRemoveAllCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionSizeCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionStreamCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionToArrayCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListAddAtCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListEqualsCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListGetCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListGetFirstCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListGetLastCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListIndexOfCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListIteratorCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListLastIndexOfCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListRemoveCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListRemoveFirstCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListSetCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapContainsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapEntriesExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapEntryGetKeyGetValueExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapGetByKeyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapKeySetOrEntrySetOrValuesExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapPutAllExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapPutOrPutIfAbsentOrReplaceExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapRemoveEntryExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapRemoveKeyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapReplaceCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.PairExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.SetEqualsCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.SubListExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionInsertAllCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionCopyCreator;
import ai.ixnevio.core.smt.z3.expression.creator.object.ObjectEqualityExpressionCreator;

import java.util.List;

public class CollectionCallHandler {

    /**
     * Case label for remove in the no-argument and one-argument switches; the two-argument switch
     * spells the same name as a literal.
     */
    public static final String REMOVE_METHOD_NAME = "remove";
    /**
     * Passed to every TypeUtil this class builds, so the list, set, map, queue and collection
     * subtype checks resolve types through it.
     */
    private final ClassLoader classLoader;

    public CollectionCallHandler(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * The dispatch value selects a factory group, and each create method then checks the method
     * name itself, returning false on a mismatch.
     */
    boolean handleStaticCall(Z3Solver solver, String ownerType, String methodName,
                             List<Parameter2> parameters, Value returnValue) {
        // Either -1 for an of call on a list, set or map type, or the raw parameter count; e.g.
        // List.of(a, b) yields -1, not 2, so it reaches createOfExpression rather than
        // createEntryExpression.
        int parameterType = resolveDispatchArity(ownerType, methodName, parameters);
        return switch (parameterType) {
            case -1 -> createOfExpression(solver, methodName, parameters, returnValue, ownerType);
            case 1 -> createOfEntriesExpression(solver, methodName, parameters, returnValue);
            case 2 -> createEntryExpression(solver, methodName, parameters, returnValue);
            // Any other value, such as zero for a static call that is not an of factory, gives
            // false.
            default -> false;
        };
    }

    /**
     * Builds a content creator from all argument values in call order; list and set owners share
     * one creator, while map owners get the Map.of creator.
     */
    private boolean createOfExpression(Z3Solver solver, String methodName,
                                       List<Parameter2> parameters, Value returnValue, String ownerType) {
        TypeUtil typeUtil = new TypeUtil(classLoader);

        // With zero arguments, as in List.of(), an empty list of values is passed.
        List<Value> params = parameters.stream()
                .map(p -> p.getParserStackValue().getValue())
                .toList();
        // The name and owner checks repeat those in resolveDispatchArity; a set owner takes the
        // same path as a list.
        if ("of".equals(methodName) &&
                (typeUtil.isListSubType(ownerType) || typeUtil.isSetSubType(ownerType))) {
            return solver.applyCreator(new CollectionContentCreator(params, returnValue));
        }
        if ("of".equals(methodName) && typeUtil.isMapSubType(ownerType)) {
            return solver.applyCreator(new MapOfExpressionCreator(params, returnValue));
        }
        return false;
    }

    /**
     * Reached for every one-parameter static call that is not an of factory; the single argument
     * is read first, and only the name ofEntries then produces a constraint.
     */
    private boolean createOfEntriesExpression(Z3Solver solver, String methodName,
                                              List<Parameter2> parameters, Value returnValue) {
        Value entries = parameters.get(0).getParserStackValue().getValue();

        // A varargs call such as Map.ofEntries(e1, e2) arrives as one array argument, which is why
        // it falls in the one-parameter group.
        if (methodName.equals("ofEntries")) {
            return solver.applyCreator(new MapEntriesExpressionCreator(entries, returnValue));
        }
        return false;
    }

    /**
     * Reached for every two-parameter static call that is not an of factory; the first argument
     * becomes the pair key and the second the pair value, but only for the name entry.
     */
    private boolean createEntryExpression(Z3Solver solver, String methodName,
                                          List<Parameter2> parameters, Value returnValue) {
        Value entryKey = parameters.get(0).getParserStackValue().getValue();
        Value entryValue = parameters.get(1).getParserStackValue().getValue();

        if ("entry".equals(methodName)) {
            return solver.applyCreator(new PairExpressionCreator(entryKey, entryValue, returnValue));
        }
        return false;
    }

    /**
     * Returns -1 when the owner is a list, set or map subtype and the name is of, whatever the
     * parameter count; any other call returns parameters.size(), e.g. Map.entry(k, v) gives 2.
     */
    private int resolveDispatchArity(String ownerType, String methodName, List<Parameter2> parameters) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if ((typeUtil.isListSubType(ownerType) && methodName.equals("of")) ||
                (typeUtil.isSetSubType(ownerType) && methodName.equals("of")) ||
                    (typeUtil.isMapSubType(ownerType) && methodName.equals("of"))) {
            return -1; // Special case for "of" methods
        } else {
            return parameters.size();
        }
    }

    /**
     * Reads the receiver's value once and picks a handler by argument count; calls with four or
     * more arguments return false without the name being looked at.
     */
    boolean handleInstanceCall(Z3Solver solver, StackValue callerValue, String methodName, List<Parameter2> parameters, Value returnValue) {
        Value caller = callerValue.getValue();

        return switch (parameters.size()) {
            case 0 -> handleNoArgCall(solver, methodName, returnValue, caller);
            case 1 -> handleUnaryCall(solver, methodName, parameters, returnValue, caller);
            case 2 -> handleBinaryCall(solver, methodName, parameters, returnValue, caller);
            case 3 -> handleTernaryCall(solver, methodName, parameters, returnValue, caller);
            default -> false;
        };
    }

    /**
     * Only one-argument constructors are considered; other arities are ignored, and no outcome is
     * reported since the method returns void.
     */
    void handleConstructorCall(Z3Solver solver, String methodName, List<Parameter2> parameters, Value returnValue) {
        if (parameters.size() == 1) {
            handleConstructorByType(solver, methodName, parameters, returnValue);
        }
    }

    /**
     * The type checked is the declared type of the constructor's single parameter, not of the
     * collection being built, and only the name <init>, the JVM constructor name, goes further.
     */
    private void handleConstructorByType(Z3Solver solver, String methodName, List<Parameter2> parameters, Value returnValue) {
        String type = parameters.get(0).getType();

        if ("<init>".equals(methodName)) {
            addNewCollectionExpression(solver, type, parameters, returnValue);
        }
    }

    /**
     * Records the new collection as a copy of the argument only when that type string is exactly
     * java.util.List or java.util.ArrayList; any other string, including another subtype name,
     * adds no constraint.
     */
    private void addNewCollectionExpression(Z3Solver solver, String type, List<Parameter2> parameters, Value returnValue) {
        Value collection = parameters.get(0).getParserStackValue().getValue();
        if(List.of("java.util.List", "java.util.ArrayList").contains(type)) {
            solver.applyCreator(new CollectionCopyCreator(collection, returnValue));
        }
    }

    /**
     * Handles receiver-only calls; the switch runs on the name alone except where a case inspects
     * the caller's type, and each of those cases checks the caller for null first.
     */
    private boolean handleNoArgCall(Z3Solver solver, String methodName, Value returnValue, Value caller) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        switch (methodName) {
            // clear changes the receiver and yields no result, so no return value is passed.
            case "clear":
                return solver.applyCreator(new CollectionClearExpressionCreator(caller));
            case "element": // get first element of queue
                return solver.applyCreator(new ListGetFirstCreator(caller, returnValue));
            case "entrySet": // entries of the map
                return solver.applyCreator(new MapKeySetOrEntrySetOrValuesExpressionCreator(caller, returnValue,
                        MapKeySetOrEntrySetOrValuesExpressionCreator.MAP_KEY_VALUE_TYPE.ENTRY));
            // getKey and getValue apply only when the caller is a Map.Entry value; a null caller
            // or any other type returns false.
            case "getKey":
                if (caller == null || !TypeUtil.isMapEntry(caller.getValueType())) {
                    return false;
                }
                return solver.applyCreator(new MapEntryGetKeyGetValueExpressionCreator(caller, returnValue,
                                MapEntryGetKeyGetValueExpressionCreator.MAP_ENTRY_GET_TYPE.KEY));
            case "getValue":
                if (caller == null || !TypeUtil.isMapEntry(caller.getValueType())) {
                    return false;
                }
                return solver.applyCreator(new MapEntryGetKeyGetValueExpressionCreator(caller, returnValue,
                        MapEntryGetKeyGetValueExpressionCreator.MAP_ENTRY_GET_TYPE.VALUE));
            case "isEmpty":
                return solver.applyCreator(new CollectionIsEmptyCreator(caller, returnValue));
            case "iterator":
                return solver.applyCreator(new ListIteratorCreator(caller, returnValue));
            case "keySet":
                return solver.applyCreator(new MapKeySetOrEntrySetOrValuesExpressionCreator(caller, returnValue,
                        MapKeySetOrEntrySetOrValuesExpressionCreator.MAP_KEY_VALUE_TYPE.KEY));

            // Queue subtypes read the head; any other caller, including a null one, reads the last
            // element instead.
            case "peek":
                if (caller != null && typeUtil.isQueueSubType(caller.getValueType())) {
                    // Queue peek: returns the first element without removing it
                    return solver.applyCreator(new ListGetFirstCreator(caller, returnValue));
                }
                return solver.applyCreator(new ListGetLastCreator(caller, returnValue));

            // Only a non-null caller that is not a priority queue subtype removes its head; a
            // priority queue or a null caller returns false.
            case "poll":
                if (caller != null && !typeUtil.isPriorityQueueSubType(caller.getValueType())) {
                    // Queue poll: returns and removes the first element
                    return solver.applyCreator(new ListRemoveFirstCreator(caller, returnValue));
                }
                return false;

            // A queue subtype (a Deque) with known content removes its first element, where push
            // puts it. Any other caller, such as a stack, or a deque of unknown content, whose
            // symbolic positions stay as added, removes its last element.
            case "pop":
                if (caller != null && typeUtil.isQueueSubType(caller.getValueType())
                        && caller.getSuggestedContent() != null) {
                    return solver.applyCreator(new ListRemoveFirstCreator(caller, returnValue));
                }
                return solver.applyCreator(new CollectionPopLastExpressionCreator(caller, returnValue));

            // The no-argument remove is modelled for queues only; a non-queue or null caller
            // returns false.
            case REMOVE_METHOD_NAME:
                if (caller != null && typeUtil.isQueueSubType(caller.getValueType())) {
                    // Queue remove: returns and removes the first element
                    return solver.applyCreator(new ListRemoveFirstCreator(caller, returnValue));
                }
                return false;

            case "size":
                return solver.applyCreator(new CollectionSizeCreator(caller, returnValue));
            case "stream":
                return solver.applyCreator(new CollectionStreamCreator(caller, returnValue));
            case "values":
                return solver.applyCreator(new MapKeySetOrEntrySetOrValuesExpressionCreator(caller, returnValue,
                                MapKeySetOrEntrySetOrValuesExpressionCreator.MAP_KEY_VALUE_TYPE.VALUE));
            // A null array argument marks the no-argument toArray form for the shared creator.
            case "toArray":
                return createToArrayExpression(solver, returnValue, caller, null);
            default:
                return false;
        }
    }

    /**
     * Handles one-argument calls; the argument's value is read before the switch, and the cases
     * that test caller.getValueType() need a non-null caller.
     */
    private boolean handleUnaryCall(
            Z3Solver solver, String methodName, List<Parameter2> parameters, Value returnValue, Value caller) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        Value argument = parameters.get(0).getParserStackValue().getValue();
        switch (methodName) {
            // A set subtype gets the add-if-absent creator; every other caller gets the plain add
            // creator.
            case "add":
                if (typeUtil.isSetSubType(caller.getValueType())) {
                    return solver.applyCreator(new CollectionAddIfAbsentCreator(caller, argument, returnValue));
                }
                return solver.applyCreator(new CollectionAddCreator(caller, argument, returnValue));

            // Sets take the add-all creator and every other caller the append-all creator, so the
            // choice depends on the caller kind, not on the argument.
            case "addAll":
                if (typeUtil.isSetSubType(caller.getValueType())) {
                    return solver.applyCreator(new CollectionAddAllCreator(caller, argument,returnValue));
                }
                return solver.applyCreator(new CollectionAppendAllCreator(caller, argument,returnValue));
            case "contains":
                return solver.applyCreator(new CollectionContainsCreator(caller, argument, returnValue));
            case "containsAll":
                return solver.applyCreator(new CollectionContainsAllExpressionCreator(caller, argument,returnValue));
            // containsKey and containsValue share one map creator; the argument goes into the key
            // slot or the value slot, and the unused slot is null.
            case "containsKey":
                return solver.applyCreator(new MapContainsExpressionCreator(caller, argument, null,returnValue));

            case "containsValue":
                return solver.applyCreator(new MapContainsExpressionCreator(caller,null, argument,returnValue));

            // Checked in the order list, set, map; a caller matching none of these falls back to
            // general object equality.
            case "equals":
                if (typeUtil.isListSubType(caller.getValueType())) {
                    return solver.applyCreator(new ListEqualsCreator(caller, argument, returnValue));
                }
                if (typeUtil.isSetSubType(caller.getValueType())) {
                    return solver.applyCreator(new SetEqualsCreator(caller, argument, returnValue));
                }
                if (typeUtil.isMapSubType(caller.getValueType())) {
                    return solver.applyCreator(new MapEqualsExpressionCreator(caller, argument, returnValue));
                }
                return solver.applyCreator(new ObjectEqualityExpressionCreator(caller, argument, returnValue));

            // Maps look the argument up as a key; any other caller goes to the list get creator,
            // as in List.get(int index).
            case "get":
                if (typeUtil.isMapSubType(caller.getValueType())) {
                    return solver.applyCreator(new MapGetByKeyExpressionCreator(caller, argument, returnValue));
                }
                // getOrDefault handled in binary case
                return solver.applyCreator(new ListGetCreator(caller, argument, returnValue));


            case "indexOf":
                return solver.applyCreator(new ListIndexOfCreator(caller, argument, returnValue));

            case "lastIndexOf":
                return solver.applyCreator(new ListLastIndexOfCreator(caller, argument, returnValue));

            // offer appends. push on a queue subtype (a Deque) with known content inserts at the
            // head, as addFirst does, where pop and peek read it; on any other caller, such as a
            // stack, or a deque of unknown content, it appends, and pop reads the last element.
            case "offer":
            case "push":
                if ("push".equals(methodName) && typeUtil.isQueueSubType(caller.getValueType())
                        && caller.getSuggestedContent() != null) {
                    return solver.applyCreator(new ListAddAtCreator(caller, ValueCreator.createValueIntZero(), argument, returnValue));
                }
                return solver.applyCreator(new CollectionAddCreator(caller, argument, returnValue));

            // putAll returns void in Java, so no return value reaches the creator.
            case "putAll":
                return solver.applyCreator(new MapPutAllExpressionCreator(caller, argument));

            // Map callers remove by key; any other caller goes to the list remove creator with the
            // same argument.
            case REMOVE_METHOD_NAME:
                if (typeUtil.isMapSubType(caller.getValueType())) {
                    return solver.applyCreator(new MapRemoveKeyExpressionCreator(caller, argument, returnValue));
                }
                return solver.applyCreator(new ListRemoveCreator(caller, argument, returnValue));

            case "removeAll":
                return solver.applyCreator(new CollectionRemoveAllCreator(caller, argument,returnValue));

            // The argument is the typed array of toArray(T[]).
            case "toArray":
                return createToArrayExpression(solver, returnValue, caller, argument);

            default:
                return false;
        }
    }

    /**
     * Two-argument names map straight to creators with no type check: add and addAll take an index
     * first, as in List.add(int, E), and remove is treated as Map.remove(key, value).
     */
    private static boolean handleBinaryCall(Z3Solver solver, String methodName,
                                            List<Parameter2> parameters, Value returnValue, Value caller) {
        Value firstArgument = parameters.get(0).getParserStackValue().getValue();
        Value secondArgument = parameters.get(1).getParserStackValue().getValue();

        switch (methodName) {
            case "add":
                return solver.applyCreator(new ListAddAtCreator(caller, firstArgument, secondArgument, returnValue));

            case "addAll":
                return solver.applyCreator(new CollectionInsertAllCreator(caller, firstArgument, secondArgument, returnValue));

            // getOrDefault(key, default): the second argument is the fallback handed to the
            // creator.
            case "getOrDefault":
                return solver.applyCreator(new MapGetExpressionCreator(caller, firstArgument, secondArgument, returnValue));

            // put, putIfAbsent and replace share one creator, told apart by its MAP_PUT_TYPE
            // value.
            case "put":
                return solver.applyCreator(new MapPutOrPutIfAbsentOrReplaceExpressionCreator(caller, firstArgument, secondArgument, returnValue,
                        MapPutOrPutIfAbsentOrReplaceExpressionCreator.MAP_PUT_TYPE.PUT));

            case "putIfAbsent":
                return solver.applyCreator(new MapPutOrPutIfAbsentOrReplaceExpressionCreator(caller, firstArgument, secondArgument, returnValue,
                        MapPutOrPutIfAbsentOrReplaceExpressionCreator.MAP_PUT_TYPE.PUT_IF_ABSENT));

            case "remove":
                return solver.applyCreator(new MapRemoveEntryExpressionCreator(caller, firstArgument, secondArgument, returnValue));

            case "replace":
                return solver.applyCreator(new MapPutOrPutIfAbsentOrReplaceExpressionCreator(caller, firstArgument, secondArgument, returnValue,
                        MapPutOrPutIfAbsentOrReplaceExpressionCreator.MAP_PUT_TYPE.REPLACE));

            // set(index, element) replaces one list slot.
            case "set":
                return solver.applyCreator(new ListSetCreator(caller, firstArgument, secondArgument, returnValue));

            // subList(from, to) passes both bounds as given.
            case "subList":
                return solver.applyCreator(new SubListExpressionCreator(caller, firstArgument, secondArgument, returnValue));

            default:
                return false;
        }
    }

    /**
     * Only the three-argument Map.replace(key, oldValue, newValue) is handled; all three values
     * are read before the name is checked.
     */
    private static boolean handleTernaryCall(Z3Solver solver, String methodName,
                                             List<Parameter2> parameters, Value returnValue, Value caller) {
        Value firstArgument = parameters.get(0).getParserStackValue().getValue();
        Value secondArgument = parameters.get(1).getParserStackValue().getValue();
        Value thirdArgument = parameters.get(2).getParserStackValue().getValue();

        if (methodName.equals("replace")) {
            return solver.applyCreator(new MapReplaceCreator(caller, firstArgument, secondArgument, thirdArgument, returnValue));
        }
        return false;
    }

    /**
     * Shared by both toArray forms; arg is null for toArray() and the array argument for
     * toArray(T[]).
     */
    private static boolean createToArrayExpression(Z3Solver solver, Value returnValue, Value caller, Value arg) {
        return solver.applyCreator(new CollectionToArrayCreator(caller, arg, returnValue));
    }
}
