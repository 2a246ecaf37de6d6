/*
 * Translates a method call seen during symbolic execution into a Z3 expression by choosing the
 * creator class that models that call on a collection, map, queue, stack or pair. There are three
 * entry points. The first createExpression overload handles static factory calls and is keyed by
 * class name. The second handles instance calls and is keyed by the receiver's stack value.
 * createExpressionForConstructor handles one-argument constructors. Each route unwraps every
 * argument through getParserStackValue().getRealValue(), builds one creator, and returns the
 * boolean from Z3ContextManager.createExpression. A false result means either that no branch
 * matched or that the manager refused the creator. The class holds no mutable state, so calls need
 * no particular order.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionClearExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionContainsAllExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionContainsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionExceptSetAddAllExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionExceptSetAddExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionInitExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionIsEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionRemoveAllExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionSizeExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionStreamExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.CollectionToArrayExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.EnumSetOfStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.IterableIteratorExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListAddAllWithIndexExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListAddWithIndexExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListIndexOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListLastIndexOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListOrSetOfStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListRemoveExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListSetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.ListSubListExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapContainsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapEntryGetKeyGetValueExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapEntryStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapGetOrDefaultExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapKeySetOrEntrySetOrValuesExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapOfEntriesStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapOfStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapPutAllExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapPutOrPutIfAbsentOrReplaceExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapRemoveExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapRemoveWithValueExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.MapReplaceWithOldAndNewValueExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.QueuePeekExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.QueuePollExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.SetAddAllExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.SetAddExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.SetEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.StackPeekExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collection.StackPopExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.object.ObjectEqualsExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Lombok's UtilityClass makes the class final, gives it a private constructor and turns every
 * member static, so the package-private createExpression methods below are static as well.
 */
@UtilityClass
public class CollectionExpressionCreatorUtil {

    /**
     * Used as a case label in the zero- and two-parameter switches, so it must remain a
     * compile-time constant; the one-parameter switch spells "remove" literally instead.
     */
    public static final String REMOVE_METHOD_NAME = "remove";

    /**
     * The arity comes from checkParamCount, which returns -1 for any "of" call on a list, set or
     * map class, whatever its argument count. For example, List.of(a, b) gives -1, Map.entry(k, v)
     * gives 2 and Map.ofEntries(e) gives 1. Zero arguments, or three or more outside the -1 case,
     * fall to default and return false, as do one- and two-argument calls whose names the helpers
     * do not accept.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, String staticClassName, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        return switch (checkParamCount(staticClassName, methodName, parameters)) {
            case 1 -> treatCollectionStaticMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 2 -> treatCollectionStaticMethodsWithTwoParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case -1 -> treatCollectionStaticMethodsWithAllParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned, staticClassName);
            default -> false;
        };
    }

    /**
     * The EnumSet test runs first and needs exactly two arguments, passed to its creator
     * separately. EnumSet.of with any other argument count goes to the generic "of" branch below,
     * but only when TypeUtil counts EnumSet as a set subtype. Otherwise checkParamCount never
     * returns -1 for it and this method is not reached.
     */
    private static boolean treatCollectionStaticMethodsWithAllParameters(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters,
                                                                     Value valueExpectedToBeReturned, String staticClassName) {
        if ("of".equals(methodName) && "java.util.EnumSet".equals(staticClassName) && parameters.size() == 2) {
            return z3ContextManager.createExpression(new EnumSetOfStaticExpressionCreator(parameters.get(0).getParserStackValue().getRealValue(),
                    parameters.get(1).getParserStackValue().getRealValue(), valueExpectedToBeReturned));
        }
        // Argument values keep call order, so List.of(a, b, c) yields [a, b, c] and Map.of(k1, v1,
        // k2, v2) yields the flat alternating list [k1, v1, k2, v2] for the map creator to pair
        // up.
        List<Value> parameterValues = parameters.stream()
                .map(p -> p.getParserStackValue().getRealValue())
                .toList();
        if ("of".equals(methodName)) {
            if (TypeUtil.isListSubType(staticClassName) || TypeUtil.isSetSubType(staticClassName)) {
                return z3ContextManager.createExpression(new ListOrSetOfStaticExpressionCreator(parameterValues, valueExpectedToBeReturned));
            } else if (TypeUtil.isMapSubType(staticClassName)) {
                return z3ContextManager.createExpression(new MapOfStaticExpressionCreator(parameterValues, valueExpectedToBeReturned));
            }
        }
        return false;
    }

    /**
     * Only Map.ofEntries is modelled with one argument. Because ofEntries is varargs, the single
     * parameter value is the entries array rather than an individual entry.
     */
    private static boolean treatCollectionStaticMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters,
                                                                    Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        if (methodName.equals("ofEntries")) {
            return z3ContextManager.createExpression(new MapOfEntriesStaticExpressionCreator(parameterValue, valueExpectedToBeReturned));
        }
        return false;
    }

    /**
     * Map.entry(k, v), and a two-argument "of" on any class not classed as a list, set or map, are
     * both modelled as a key/value pair. parameterValue1 is the key and parameterValue2 is the
     * value.
     */
    private static boolean treatCollectionStaticMethodsWithTwoParameters(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters,
                                                                     Value valueExpectedToBeReturned) {
        Value parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        Value parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        if ("entry".equals(methodName) || methodName.equals("of")) {
            return z3ContextManager.createExpression(new MapEntryStaticExpressionCreator(parameterValue1, parameterValue2, valueExpectedToBeReturned));
        }
        return false;
    }

    /**
     * Since && binds tighter than ||, each clause pairs a type test with the name "of". The
     * sentinel -1 cannot collide with a real parameter count, which is never negative.
     */
    private static int checkParamCount(String staticClassName, String methodName, List<MethodParameter> parameters) {
        if (TypeUtil.isListSubType(staticClassName) && methodName.equals("of")
                || TypeUtil.isSetSubType(staticClassName) && methodName.equals("of")
                || TypeUtil.isMapSubType(staticClassName) && methodName.equals("of")) {
            return -1;
        }
        return parameters.size();
    }

    /**
     * The receiver's real value may be null. Only some zero-parameter branches test for that; the
     * one- to three-parameter helpers dereference or forward it as given. Calls with four or more
     * arguments return false.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value localVariableValue = stackValue.getRealValue();
        return switch (parameters.size()) {
            case 0 -> treatCollectionMethodsWithZeroParameters(z3ContextManager, methodName, valueExpectedToBeReturned, localVariableValue);
            case 1 -> treatCollectionMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned, localVariableValue);
            case 2 -> treatCollectionMethodsWithTwoParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned, localVariableValue);
            case 3 -> treatCollectionMethodsWithThreeParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned, localVariableValue);
            default -> false;
        };
    }

    /**
     * Only one-argument constructors are modelled; other arities do nothing. The boolean from
     * createExpression is dropped, so a caller cannot tell whether an expression was created.
     */
    void createExpressionForConstructor(Z3ContextManager z3ContextManager, String methodName,List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        if (parameters.size() == 1) {
            treatCollectionConstructorMethodsWithOneParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
        }
    }

    /**
     * "<init>" is the JVM name of a constructor, so any other method name passed here creates
     * nothing.
     */
    private static void treatCollectionConstructorMethodsWithOneParameters(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        String parameterType = parameters.get(0).getType();
        if ("<init>".equals(methodName)) {
            treatCollectionConstructorMethodsWithOneParameterBasedOnParameterType(z3ContextManager, parameterType, parameters, valueExpectedToBeReturned);
        }
    }

    /**
     * parameterType must equal one of the two strings exactly. A constructor argument whose type
     * string is, for example, java.util.Collection or java.util.Set creates no expression. Only
     * the argument and the expected result go to CollectionInitExpressionCreator.
     */
    private static void treatCollectionConstructorMethodsWithOneParameterBasedOnParameterType(Z3ContextManager z3ContextManager, String parameterType, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        if (List.of("java.util.List", "java.util.ArrayList").contains(parameterType)) {
            z3ContextManager.createExpression(new CollectionInitExpressionCreator(parameterValue, valueExpectedToBeReturned));
        }
    }

    private static boolean treatCollectionMethodsWithZeroParameters(Z3ContextManager z3ContextManager, String methodName, Value valueExpectedToBeReturned, Value localVariableValue) {
        return switch (methodName) {
            // element shares the queue peek creator with peek on a queue subtype, so both model
            // the same head read.
            case "element" -> z3ContextManager
                    .createExpression(new QueuePeekExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            // Pair accessors need a non-null receiver whose type TypeUtil recognises as a pair.
            // Anything else, including a plain map entry that TypeUtil does not count as a pair,
            // returns false.
            case "getKey", "getLeft" -> {
                if (localVariableValue != null && TypeUtil.isPairType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new MapEntryGetKeyGetValueExpressionCreator(localVariableValue,
                            valueExpectedToBeReturned, MapEntryGetKeyGetValueExpressionCreator.MAP_ENTRY_GET_TYPE.KEY));
                }
                yield false;
            }
            case "getValue", "getRight" -> {
                if (localVariableValue != null && TypeUtil.isPairType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new MapEntryGetKeyGetValueExpressionCreator(localVariableValue,
                            valueExpectedToBeReturned, MapEntryGetKeyGetValueExpressionCreator.MAP_ENTRY_GET_TYPE.VALUE));
                }
                yield false;
            }
            case "isEmpty" -> z3ContextManager.createExpression(new CollectionIsEmptyExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            // Only a non-null queue subtype uses the queue peek creator. Every other receiver,
            // including a null value, is modelled as Stack.peek reading the last element.
            case "peek" -> {
                if (localVariableValue != null && TypeUtil.isQueueSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new QueuePeekExpressionCreator(localVariableValue, valueExpectedToBeReturned));
                } else {
                    yield z3ContextManager.createExpression(new StackPeekExpressionCreator(localVariableValue, valueExpectedToBeReturned));
                }
            }
            // Any non-null receiver that is not a priority-queue subtype is polled from its head.
            // Priority queues and null receivers return false, so no expression is made for them.
            case "poll" -> {
                if (localVariableValue != null && !(TypeUtil.isPriorityQueueSubType(localVariableValue.getValueType()))) {
                    yield z3ContextManager.createExpression(new QueuePollExpressionCreator(localVariableValue, valueExpectedToBeReturned));
                }
                yield false;
            }
            // The no-argument remove is modelled only for queue subtypes, reusing the poll creator
            // to take the head. Non-queue and null receivers return false.
            case REMOVE_METHOD_NAME -> {
                if (localVariableValue != null && TypeUtil.isQueueSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new QueuePollExpressionCreator(localVariableValue, valueExpectedToBeReturned));
                }
                yield false;
            }
            // A queue subtype (a Deque) with known content pops its head, where push puts it. Every
            // other receiver, such as a Stack, or a deque of unknown content, whose symbolic
            // positions stay as added, pops its last element.
            case "pop" -> {
                // A null receiver fails this test and falls through to StackPopExpressionCreator,
                // just as a Stack does.
                if (localVariableValue != null && TypeUtil.isQueueSubType(localVariableValue.getValueType())
                        && localVariableValue.getSuggestedContent() != null) {
                    yield z3ContextManager.createExpression(new QueuePollExpressionCreator(localVariableValue, valueExpectedToBeReturned));
                }
                yield z3ContextManager.createExpression(new StackPopExpressionCreator(localVariableValue,
                        valueExpectedToBeReturned));
            }
            // size, isEmpty, iterator and stream accept any receiver, including null, and pass it
            // straight to their creators without a type check.
            case "size" -> z3ContextManager.createExpression(new CollectionSizeExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            // The no-argument toArray passes null as the array parameter to the shared helper; the
            // one-argument form passes the given array.
            case "toArray" -> toArrayExpressionCreator(z3ContextManager, valueExpectedToBeReturned, localVariableValue, null);
            case "iterator" ->
                    z3ContextManager.createExpression(new IterableIteratorExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            case "stream" ->
                    z3ContextManager.createExpression(new CollectionStreamExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            // keySet, entrySet and values share one creator, and the enum value selects which view
            // of the map the result represents.
            case "keySet" ->
                    z3ContextManager.createExpression(new MapKeySetOrEntrySetOrValuesExpressionCreator(localVariableValue, valueExpectedToBeReturned, MapKeySetOrEntrySetOrValuesExpressionCreator.MAP_KEY_VALUE_TYPE.KEY));
            case "entrySet" ->
                    z3ContextManager.createExpression(new MapKeySetOrEntrySetOrValuesExpressionCreator(localVariableValue, valueExpectedToBeReturned, MapKeySetOrEntrySetOrValuesExpressionCreator.MAP_KEY_VALUE_TYPE.ENTRY));
            case "values" ->
                    z3ContextManager.createExpression(new MapKeySetOrEntrySetOrValuesExpressionCreator(localVariableValue, valueExpectedToBeReturned, MapKeySetOrEntrySetOrValuesExpressionCreator.MAP_KEY_VALUE_TYPE.VALUE));
            // clear has no return value, so only the receiver goes to the creator.
            case "clear" -> z3ContextManager.createExpression(new CollectionClearExpressionCreator(localVariableValue));
            default -> false;
        };
    }

    /**
     * Several branches call localVariableValue.getValueType() without a null test: add, addAll,
     * equals, get, push and remove. The receiver must therefore be non-null whenever those names
     * arrive with one argument.
     */
    private static boolean treatCollectionMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned, Value localVariableValue) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        return switch (methodName) {
            // Set add and addAll get their own creators. Every other receiver, such as a list or
            // queue, uses the "except set" creators, which take the call's argument as the element
            // or collection to append.
            case "add" -> {
                if (TypeUtil.isSetSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new SetAddExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                } else {
                    yield z3ContextManager.createExpression(new CollectionExceptSetAddExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                }
            }
            case "addAll" -> {
                if (TypeUtil.isSetSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new SetAddAllExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                } else {
                    yield z3ContextManager.createExpression(new CollectionExceptSetAddAllExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                }
            }
            case "contains" -> z3ContextManager.createExpression(new CollectionContainsExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "containsAll" ->
                    z3ContextManager.createExpression(new CollectionContainsAllExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            // The same map creator covers containsKey and containsValue. The unused slot is null:
            // the key slot for containsValue and the value slot for containsKey.
            case "containsKey" ->
                    z3ContextManager.createExpression(new MapContainsExpressionCreator(localVariableValue, parameterValue, null, valueExpectedToBeReturned));
            case "containsValue" ->
                    z3ContextManager.createExpression(new MapContainsExpressionCreator(localVariableValue, null, parameterValue, valueExpectedToBeReturned));
            // The most specific family is tried first: list, then set, then map. For example,
            // list.equals(other) yields ListEqualsExpressionCreator. Receivers of any other type
            // fall through to the generic object equality creator.
            case "equals" -> {
                if (TypeUtil.isListSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new ListEqualsExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                } else if (TypeUtil.isSetSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new SetEqualsExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                } else if (TypeUtil.isMapSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new MapEqualsExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                }
                yield z3ContextManager.createExpression(new ObjectEqualsExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            }
            // On a map subtype, all three names become a key lookup. On any other receiver, only
            // "get" is modelled, as an index read such as list.get(2) with parameterValue as the
            // index. getString or getProperty on a non-map returns false.
            case "get", "getString", "getProperty" -> {
                if (TypeUtil.isMapSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new MapGetExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                } else if ("get".equals(methodName)) {
                    yield z3ContextManager.createExpression(new ListGetExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                }
                yield false;
            }
            case "indexOf" -> z3ContextManager.createExpression(new ListIndexOfExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "lastIndexOf" -> z3ContextManager.createExpression(new ListLastIndexOfExpressionCreator(localVariableValue,
                    parameterValue, valueExpectedToBeReturned));
            // offer and push share the creator used for add on non-set collections, except that
            // push on a queue subtype (a Deque) with known content inserts at the head, as
            // addFirst does.
            case "offer", "push" -> {
                // createValueIntZero supplies index 0, so pushing x onto a deque with content [a,
                // b] gives [x, a, b]. That is the head which pop's poll creator later removes.
                if ("push".equals(methodName) && TypeUtil.isQueueSubType(localVariableValue.getValueType())
                        && localVariableValue.getSuggestedContent() != null) {
                    yield z3ContextManager.createExpression(new ListAddWithIndexExpressionCreator(localVariableValue,
                            ValueCreator.createValueIntZero(), parameterValue, valueExpectedToBeReturned));
                }
                yield z3ContextManager.createExpression(new CollectionExceptSetAddExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            }
            // putAll returns nothing, so no expected return value goes to the creator.
            case "putAll" -> z3ContextManager.createExpression(new MapPutAllExpressionCreator(localVariableValue, parameterValue));
            // A one-argument remove on a map removes by key. Every non-map receiver, sets and
            // queues included, goes to ListRemoveExpressionCreator, which receives the argument as
            // given.
            case "remove" -> {
                if (TypeUtil.isMapSubType(localVariableValue.getValueType())) {
                    yield z3ContextManager.createExpression(new MapRemoveExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                } else {
                    yield z3ContextManager.createExpression(new ListRemoveExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
                }
            }
            case "removeAll" ->
                    z3ContextManager.createExpression(new CollectionRemoveAllExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "toArray" -> toArrayExpressionCreator(z3ContextManager, valueExpectedToBeReturned, localVariableValue, parameterValue);
            default -> false;
        };
    }

    /**
     * With two arguments, the first is the index for list add/addAll/set, the start index for
     * subList, and the key for the map methods. The second is the element, collection, end index,
     * default or value.
     */
    private static boolean treatCollectionMethodsWithTwoParameters(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters,
                                                                   Value valueExpectedToBeReturned, Value localVariableValue) {
        Value parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        Value parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        return switch (methodName) {
            case "add" ->
                    z3ContextManager.createExpression(new ListAddWithIndexExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "addAll" ->
                    z3ContextManager.createExpression(new ListAddAllWithIndexExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));

            // A two-argument getProperty is treated as getOrDefault, with parameterValue2 as the
            // default. The one-argument getProperty is handled above as a plain get.
            case "getOrDefault", "getProperty" ->
                    z3ContextManager.createExpression(new MapGetOrDefaultExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            // put, setProperty, putIfAbsent and the two-argument replace share one creator and
            // differ only in the MAP_PUT_TYPE value passed last.
            case "put", "setProperty" ->
                    z3ContextManager.createExpression(new MapPutOrPutIfAbsentOrReplaceExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned, MapPutOrPutIfAbsentOrReplaceExpressionCreator.MAP_PUT_TYPE.PUT));
            case "putIfAbsent" ->
                    z3ContextManager.createExpression(new MapPutOrPutIfAbsentOrReplaceExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned, MapPutOrPutIfAbsentOrReplaceExpressionCreator.MAP_PUT_TYPE.PUT_IF_ABSENT));
            // remove(key, value) is the conditional map removal. The two-argument remove is never
            // routed to a list creator, whatever the receiver type.
            case REMOVE_METHOD_NAME ->
                    z3ContextManager.createExpression(new MapRemoveWithValueExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "replace" ->
                    z3ContextManager.createExpression(new MapPutOrPutIfAbsentOrReplaceExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned, MapPutOrPutIfAbsentOrReplaceExpressionCreator.MAP_PUT_TYPE.REPLACE));
            case "set" ->
                    z3ContextManager.createExpression(new ListSetExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "subList" ->
                    z3ContextManager.createExpression(new ListSubListExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            default -> false;
        };
    }

    /**
     * Only the three-argument replace(key, oldValue, newValue) is modelled, with the arguments
     * passed in call order. Every other three-argument method returns false.
     */
    private static boolean treatCollectionMethodsWithThreeParameters(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters,
                                                                     Value valueExpectedToBeReturned, Value localVariableValue) {
        Value parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        Value parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        Value parameterValue3 = parameters.get(2).getParserStackValue().getRealValue();
        if (methodName.equals("replace"))
            return z3ContextManager.createExpression(new MapReplaceWithOldAndNewValueExpressionCreator(localVariableValue, parameterValue1,
                    parameterValue2, parameterValue3, valueExpectedToBeReturned));
        return false;
    }

    /**
     * The shared toArray helper. parameterValue is null for the no-argument form, or the array
     * argument for toArray(T[]). The creator takes the receiver, the array and the expected result
     * in that order.
     */
    private static boolean toArrayExpressionCreator(Z3ContextManager z3ContextManager, Value valueExpectedToBeReturned, Value localVariableValue, Value parameterValue) {
        return z3ContextManager.createExpression(new CollectionToArrayExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
    }
}
