/*
 * Builds solver expressions for two instance calls on a Boolean receiver: booleanValue with no
 * arguments and equals with one. The receiver's real value is read from the stack value once, then
 * the argument count picks a helper. The helper matches the method name and hands the receiver,
 * the argument and the expected result to a creator run by the Z3ContextManager. Any other count
 * or name returns false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.bool.BooleanBooleanValueExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.bool.BooleanEqualsExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class BooleanExpressionCreatorUtil {

    static boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // Read before the argument count is checked, so it is fetched even when the call is not
        // handled.
        var localVariableValue = stackValue.getRealValue();
        return switch (parameters.size()) {
            case 0 -> treatBooleanMethodsWithZeroParameter(z3ContextManager, methodName, valueExpectedToBeReturned, localVariableValue);
            case 1 -> treatBooleanMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned, localVariableValue);
            default -> false;
        };
    }

    private static boolean treatBooleanMethodsWithZeroParameter(Z3ContextManager z3ContextManager, String methodName, Value valueExpectedToBeReturned, Value localVariableValue) {
        if(methodName.equals("booleanValue")) {
            return z3ContextManager.createExpression(new BooleanBooleanValueExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        }
        return false;
    }

    private static boolean treatBooleanMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned, Value localVariableValue) {
        // The single argument is the object compared against the receiver, and it is read before
        // the name check.
        var parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        if(methodName.equals("equals")) {
            return z3ContextManager.createExpression(new BooleanEqualsExpressionCreator(localVariableValue, parameterValue1, valueExpectedToBeReturned));
        }
        return false;
    }
}
