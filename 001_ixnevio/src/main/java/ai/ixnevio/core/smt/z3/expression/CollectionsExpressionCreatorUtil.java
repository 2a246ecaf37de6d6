/*
 * Turns a call to a static collection helper into one solver expression, picking a handler by
 * argument count and then by method name. Each handler resolves the call's arguments to their real
 * values and builds the matching expression creator. It passes that creator to
 * Z3ContextManager.createExpression and returns that call's boolean result. Any count or name that
 * is not listed returns false without touching the context manager.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.collections.CollectionUtilsEmptyIfNullExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collections.CollectionUtilsNotEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collections.CollectionsEmptyListExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collections.CollectionsEmptyMapExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collections.CollectionsSingletonTypeExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collections.CollectionsUnmodifiableCollectionTypeExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CollectionsExpressionCreatorUtil {
    /**
     * Only zero, one or two arguments are handled; any other count returns false before any
     * argument is read.
     */
    static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters,
                                    Value valueExpectedToBeReturned) {
        return switch (parameters.size()) {
            case 0 -> treatCollectionsMethodsWithZeroParameter(z3ContextManager, methodName, valueExpectedToBeReturned);
            case 1 -> treatCollectionsMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 2 -> treatCollectionsMethodsWithTwoParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }

    /**
     * Zero-argument factories: each builds an empty result, so the only input is the value the
     * call must return.
     */
    private static boolean treatCollectionsMethodsWithZeroParameter(Z3ContextManager z3ContextManager, String methodName,
                                                                    Value valueExpectedToBeReturned) {
        if ("emptyList".equals(methodName)) {
            return z3ContextManager.createExpression(new CollectionsEmptyListExpressionCreator(valueExpectedToBeReturned));
        }
        if ("emptyMap".equals(methodName)) {
            // The boolean flag is the one difference between emptyMap and newHashMap: false here,
            // true for newHashMap below.
            return z3ContextManager.createExpression(new CollectionsEmptyMapExpressionCreator(valueExpectedToBeReturned, false));
        }
        if ("newHashMap".equals(methodName)) {
            return z3ContextManager.createExpression(new CollectionsEmptyMapExpressionCreator(valueExpectedToBeReturned, true));
        }

        return false;
    }

    /**
     * The name switch only runs after the single argument has been resolved, so the argument is
     * read even when the name then falls through to false.
     */
    private static boolean treatCollectionsMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName,
                                                                   List<MethodParameter> parameters,
                                                                   Value valueExpectedToBeReturned) {
        // The creators work on the resolved real value, not on the parser stack value that wraps
        // it.
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        return switch (methodName) {
            case "emptyIfNull" ->
                    z3ContextManager.createExpression(new CollectionUtilsEmptyIfNullExpressionCreator(parameterValue, valueExpectedToBeReturned));
            case "isNotEmpty" ->
                    z3ContextManager.createExpression(new CollectionUtilsNotEmptyExpressionCreator(parameterValue, valueExpectedToBeReturned));
            // singleton and singletonList share one creator; the second slot is null because only
            // a map singleton has a paired value, and the type constant picks SET or LIST.
            case "singleton" ->
                    z3ContextManager.createExpression(new CollectionsSingletonTypeExpressionCreator(parameterValue, null, valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.SET));
            case "singletonList" ->
                    z3ContextManager.createExpression(new CollectionsSingletonTypeExpressionCreator(parameterValue, null, valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.LIST));
            // unmodifiableCollection is modelled with the LIST type, the same as unmodifiableList.
            case "unmodifiableList", "unmodifiableCollection" ->
                    z3ContextManager.createExpression(new CollectionsUnmodifiableCollectionTypeExpressionCreator(parameterValue, valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.LIST));
            case "unmodifiableSet" ->
                    z3ContextManager.createExpression(new CollectionsUnmodifiableCollectionTypeExpressionCreator(parameterValue, valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.SET));
            case "unmodifiableMap" ->
                    z3ContextManager.createExpression(new CollectionsUnmodifiableCollectionTypeExpressionCreator(parameterValue, valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.MAP));
            default -> false;
        };
    }

    /**
     * Both arguments are resolved before the name check, so they are read even when the name is
     * not singletonMap.
     */
    private static boolean treatCollectionsMethodsWithTwoParameter(Z3ContextManager z3ContextManager, String methodName,
                                                                   List<MethodParameter> parameters,
                                                                   Value valueExpectedToBeReturned) {
        Value parameter1Value = parameters.get(0).getParserStackValue().getRealValue();
        Value parameter2Value = parameters.get(1).getParserStackValue().getRealValue();
        if ("singletonMap".equals(methodName)) {
            // The first argument fills the key slot and the second fills the value slot that the
            // one-argument singletons leave null.
            return z3ContextManager.createExpression(new CollectionsSingletonTypeExpressionCreator(parameter1Value, parameter2Value, valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.MAP));
        }
        return false;
    }

}
