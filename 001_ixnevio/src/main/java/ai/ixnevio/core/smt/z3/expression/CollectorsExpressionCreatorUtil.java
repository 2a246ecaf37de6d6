/*
 * Maps a call to a static java.util.stream.Collectors factory onto an expression creator,
 * dispatching first on argument count and then on method name. Each supported branch hands one
 * creator to Z3ContextManager.createExpression. Unlike the collection helpers, these branches
 * ignore what createExpression returns and report true once a creator was submitted. The result is
 * false only when the name and count pair is not listed. joining receives resolved real values for
 * its arguments, while toCollection and toMap receive the raw parser stack values of theirs.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.CollectorsJoiningExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.CollectorsToCollectionExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.CollectorsToListExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.CollectorsToMapExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CollectorsExpressionCreatorUtil {
    /**
     * Names shared by more than one arity branch: joining appears with zero, one and three
     * arguments, and toMap with two, three and four.
     */
    private static final String JOINING = "joining";
    private static final String TO_MAP = "toMap";

    /**
     * Counts above four, and counts that have no matching name, return false.
     */
    static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters,
                                    Value valueExpectedToBeReturned) {
        return switch (parameters.size()) {
            case 0 ->
                    treatCollectorsStaticMethodsWithZeroParameter(z3ContextManager, methodName, valueExpectedToBeReturned);
            case 1 ->
                    treatCollectorsStaticMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 2 ->
                    treatCollectorsStaticMethodsWithTwoParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 3 ->
                    treatCollectorsStaticMethodsWithThreeParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 4 ->
                    treatCollectorsStaticMethodsWithFourParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }

    private static boolean treatCollectorsStaticMethodsWithZeroParameter(Z3ContextManager z3ContextManager,
                                                                         String methodName,
                                                                         Value valueExpectedToBeReturned) {
        switch (methodName) {
            // The value of createExpression is discarded, so a recognised name always yields true.
            case "toList" -> {
                z3ContextManager.createExpression(new CollectorsToListExpressionCreator(valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.LIST));
                return true;
            }
            case "toSet" -> {
                // toSet reuses the toList creator and differs only in the SET collection type.
                z3ContextManager.createExpression(new CollectorsToListExpressionCreator(valueExpectedToBeReturned, TypeUtil.COLLECTION_TYPE.SET));
                return true;
            }
            case JOINING -> {
                // The three nulls stand for the delimiter, prefix and suffix that joining() leaves
                // out.
                z3ContextManager.createExpression(new CollectorsJoiningExpressionCreator(null, null, null, valueExpectedToBeReturned));
                return true;
            }
            default -> {
                return false;
            }
        }

    }

    private static boolean treatCollectorsStaticMethodsWithOneParameter(Z3ContextManager z3ContextManager,
                                                                        String methodName, List<MethodParameter> parameters,
                                                                        Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        if (methodName.equals(JOINING)) {
            // joining(delimiter) fills only the first slot and leaves prefix and suffix null.
            z3ContextManager.createExpression(new CollectorsJoiningExpressionCreator(parameterValue, null, null, valueExpectedToBeReturned));
            return true;
        }
        if (methodName.equals("toCollection")) {
            // The supplier argument is passed as its stack value rather than resolved to a real
            // value, unlike the joining branch above.
            z3ContextManager.createExpression(new CollectorsToCollectionExpressionCreator(parameters.get(0).getParserStackValue(), valueExpectedToBeReturned));
            return true;
        }
        return false;
    }

    private static boolean treatCollectorsStaticMethodsWithTwoParameters(Z3ContextManager z3ContextManager,
                                                                         String methodName, List<MethodParameter> parameters,
                                                                         Value valueExpectedToBeReturned) {
        // With two arguments, toMap has only the key and value mappers, so the merge function and
        // map supplier slots are null.
        if (methodName.equals(TO_MAP)) {
            z3ContextManager.createExpression(new CollectorsToMapExpressionCreator(parameters.get(0).getParserStackValue(),
                    parameters.get(1).getParserStackValue(), null, null, valueExpectedToBeReturned));
            return true;
        }
        return false;
    }

    private static boolean treatCollectorsStaticMethodsWithThreeParameters(Z3ContextManager z3ContextManager,
                                                                           String methodName, List<MethodParameter> parameters,
                                                                           Value valueExpectedToBeReturned) {
        if (methodName.equals(JOINING)) {
            // joining(delimiter, prefix, suffix) maps its three arguments in order onto the
            // creator's three slots.
            z3ContextManager.createExpression(new CollectorsJoiningExpressionCreator(parameters.get(0).getParserStackValue().getRealValue(),
                    parameters.get(1).getParserStackValue().getRealValue(), parameters.get(2).getParserStackValue().getRealValue(),
                    valueExpectedToBeReturned));
            return true;
        }
        if (methodName.equals(TO_MAP)) {
            // The three-argument toMap adds the merge function in the third slot and leaves the
            // map supplier null.
            z3ContextManager.createExpression(new CollectorsToMapExpressionCreator(parameters.get(0).getParserStackValue(),
                    parameters.get(1).getParserStackValue(), parameters.get(2).getParserStackValue(), null,
                    valueExpectedToBeReturned));
            return true;
        }
        return false;
    }

    private static boolean treatCollectorsStaticMethodsWithFourParameters(Z3ContextManager z3ContextManager,
                                                                          String methodName, List<MethodParameter> parameters,
                                                                          Value valueExpectedToBeReturned) {
        if (methodName.equals(TO_MAP)) {
            // All four toMap arguments (key mapper, value mapper, merge function, map supplier)
            // are passed in order as stack values.
            z3ContextManager.createExpression(new CollectorsToMapExpressionCreator(parameters.get(0).getParserStackValue(),
                    parameters.get(1).getParserStackValue(),
                    parameters.get(2).getParserStackValue(),
                    parameters.get(3).getParserStackValue(),
                    valueExpectedToBeReturned));
            return true;
        }
        return false;
    }

}
