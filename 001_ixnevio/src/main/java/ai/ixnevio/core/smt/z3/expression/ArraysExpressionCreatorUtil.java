/*
 * Handles one-argument static calls to the Arrays utility, stream and asList. The array argument's
 * real value and the expected return value go into the matching creator, which the
 * Z3ContextManager turns into an expression. Dispatch is first on argument count, then on method
 * name, and every unmatched combination returns false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.arrays.ArraysAsListExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.arrays.ArraysStreamExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ArraysExpressionCreatorUtil {

    static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // Only calls with exactly one argument are handled, so a call such as stream(array, 0, 2),
        // with size 3, falls to the default and returns false.
        return switch (parameters.size()) {
            case 1 -> treatArraysMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }

    /*
    * Arrays.method(T array)
    */
    private static boolean treatArraysMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        var parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        if(methodName.equals("stream")) {
            return z3ContextManager.createExpression(new ArraysStreamExpressionCreator(parameterValue, valueExpectedToBeReturned));
        }
        if(methodName.equals("asList")) {
            return z3ContextManager.createExpression(new ArraysAsListExpressionCreator(parameterValue, valueExpectedToBeReturned));
        }
        return false;
    }
}
