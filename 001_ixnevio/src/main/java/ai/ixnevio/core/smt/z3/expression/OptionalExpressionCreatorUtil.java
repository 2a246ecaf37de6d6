/*
 * Models optional-value calls on Z3 expression creators in two forms. Instance calls (get,
 * isEmpty, isPresent, orElse) take the receiver's real value from a stack value. Static factories
 * (empty, of, ofNullable) take only their arguments. Each overload first branches on the argument
 * count and then on the method name. A matching case returns the boolean from
 * z3ContextManager.createExpression, and any other combination returns false without calling the
 * manager.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalEmptyStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalIsPresentOrEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalOfStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalOrElseExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class OptionalExpressionCreatorUtil {

    /**
     * Instance-call entry: only zero- or one-argument calls are modeled, and the receiver's real
     * value is read once here and passed to both handlers.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue,
                             String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        var localVariableValue = stackValue.getRealValue();

        return switch (parameters.size()) {
            case 0 ->
                    treatOptionalMethodsWithZeroParameter(z3ContextManager, methodName,
                            valueExpectedToBeReturned, localVariableValue);
            case 1 -> treatOptionalMethodsWithOneParameter(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned, localVariableValue);
            default -> false;
        };
    }

    private boolean treatOptionalMethodsWithZeroParameter(Z3ContextManager z3ContextManager,
                                                          String methodName, Value valueExpectedToBeReturned, Value localVariableValue) {
        // A null name returns false before the switch, because a switch on a null String throws
        // NullPointerException.
        if (methodName == null) {
            return false;
        }
        // isEmpty and isPresent share one creator, told apart only by the TYPE flag, so a change
        // to that creator affects both checks.
        return switch (methodName) {
            case "get" ->
                    z3ContextManager.createExpression(
                            new OptionalGetExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            case "isEmpty" ->
                    z3ContextManager.createExpression(new OptionalIsPresentOrEmptyExpressionCreator(
                            localVariableValue, valueExpectedToBeReturned,
                            OptionalIsPresentOrEmptyExpressionCreator.TYPE.IS_EMPTY));
            case "isPresent" ->
                    z3ContextManager.createExpression(new OptionalIsPresentOrEmptyExpressionCreator(
                            localVariableValue, valueExpectedToBeReturned,
                            OptionalIsPresentOrEmptyExpressionCreator.TYPE.IS_PRESENT));
            default -> false;
        };
    }

    private boolean treatOptionalMethodsWithOneParameter(Z3ContextManager z3ContextManager,
                                                         String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned,
                                                         Value localVariableValue) {
        // The argument is read before the null-name check, so get(0) runs even when the name is
        // null; it stays in range because this handler is reached only with exactly one argument.
        var parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        if (methodName == null) {
            return false;
        }

        return switch (methodName) {
            // For orElse, the receiver is the optional and the single argument is the fallback,
            // and both are passed together with the expected result.
            case "orElse" ->
                    z3ContextManager.createExpression(new OptionalOrElseExpressionCreator(
                            localVariableValue, parameterValue1, valueExpectedToBeReturned));

            default -> false;
        };

    }

    /**
     * Static-factory entry: it has no stack value because there is no receiver, and it accepts
     * zero or one argument.
     */
    boolean createExpression(Z3ContextManager z3ContextManager,
                             String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        if (parameters.isEmpty()) {
            return treatOptionalStaticMethodsWithZeroParameter(z3ContextManager, methodName,
                    valueExpectedToBeReturned);
        } else if (parameters.size() == 1) {
            return treatOptionalStaticMethodsWithOneParameter(z3ContextManager, methodName,
                    parameters, valueExpectedToBeReturned);
        } else {
            return false;
        }
    }

    private boolean treatOptionalStaticMethodsWithZeroParameter(Z3ContextManager z3ContextManager,
                                                                String methodName, Value valueExpectedToBeReturned) {
        // empty needs no argument; its creator is given only the value expected to be returned.
        if (methodName.equals("empty")) {
            return z3ContextManager
                    .createExpression(new OptionalEmptyStaticExpressionCreator(valueExpectedToBeReturned));
        } else {
            return false;
        }
    }

    private boolean treatOptionalStaticMethodsWithOneParameter(Z3ContextManager z3ContextManager,
                                                               String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        var parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        // of and ofNullable build the same creator, so the model does not tell them apart when the
        // argument is null.
        if (methodName.equals("of") || methodName.equals("ofNullable")) {
            return z3ContextManager
                    .createExpression(new OptionalOfStaticExpressionCreator(parameterValue, valueExpectedToBeReturned));
        } else {
            return false;
        }
    }
}
