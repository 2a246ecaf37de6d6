/*
 * Turns calls on numeric wrapper types into Z3 expression creators. A creator is picked first by
 * the number of arguments and then by the method name. One createExpression overload handles
 * static calls; the other handles instance calls, where the receiver's real value comes from the
 * given stack value. Each matching branch passes the arguments' real values and the value expected
 * to be returned to z3ContextManager.createExpression, and returns that call's boolean. An unknown
 * argument count or name returns false without touching the manager.
 * createExpressionForBigConstructor handles one-argument constructors, choosing parsing or numeric
 * conversion by the argument's type.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.ArithmeticInstruction;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ConversionExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.ArithmeticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberCompareExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberNumberValueExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberParseNumberExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberToStringStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberValueOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.MaxExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.staticmath.MinExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Lombok's UtilityClass makes every method here static and the class final with a private
 * constructor, so callers use the class name directly.
 */
@UtilityClass
public class NumberExpressionCreatorUtil {

    /**
     * Entry point for static calls: a call with zero arguments, or with more than two, returns
     * false, so no creator is handed to the manager for it.
     */
    boolean createExpression(
            Z3ContextManager z3ContextManager,
            String methodName,
            List<MethodParameter> parameters,
            Value valueExpectedToBeReturned) {
        return switch (parameters.size()) {
            case 1 ->
                    treatNumberStaticMethodsWithOneParameter(
                            z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 2 ->
                    treatNumberStaticMethodsWithTwoParameters(
                            z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }

    private boolean treatNumberStaticMethodsWithOneParameter(
            Z3ContextManager z3ContextManager,
            String methodName,
            List<MethodParameter> parameters,
            Value valueExpectedToBeReturned) {
        // Calling get(0) without a check is safe only because the dispatcher reaches this method
        // just when there is exactly one argument.
        var parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        return switch (methodName) {
            // All six parse variants share one creator and the method name is not passed on, so
            // the creator sees only the argument and the expected return value.
            case "parseDouble", "parseFloat", "parseInt", "parseLong", "parseShort", "parseByte" ->
                    z3ContextManager.createExpression(
                            new NumberParseNumberExpressionCreator(
                                    parameterValue, valueExpectedToBeReturned));
            // Covers the static one-argument form, such as Integer.toString(5); an instance
            // toString call with no arguments never reaches this switch.
            case "toString" ->
                    z3ContextManager.createExpression(
                            new NumberToStringStaticExpressionCreator(
                                    parameterValue, valueExpectedToBeReturned));
            case "valueOf" ->
                    z3ContextManager.createExpression(
                            new NumberValueOfExpressionCreator(
                                    parameterValue, valueExpectedToBeReturned));
            default -> false;
        };
    }

    private boolean treatNumberStaticMethodsWithTwoParameters(
            Z3ContextManager z3ContextManager,
            String methodName,
            List<MethodParameter> parameters,
            Value valueExpectedToBeReturned) {
        // Both indexes are in range because this method is reached only when the argument count is
        // exactly two.
        var parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        var parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        return switch (methodName) {
            case "compare" ->
                    z3ContextManager.createExpression(
                            new NumberCompareExpressionCreator(
                                    parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "max" ->
                    z3ContextManager.createExpression(
                            new MaxExpressionCreator(
                                    parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "min" ->
                    z3ContextManager.createExpression(
                            new MinExpressionCreator(
                                    parameterValue1, parameterValue2, valueExpectedToBeReturned));
            // sum reuses the generic arithmetic creator with ADD, so Integer.sum(a, b) is modeled
            // exactly like the expression a + b.
            case "sum" ->
                    z3ContextManager.createExpression(
                            new ArithmeticExpressionCreator(
                                    ArithmeticInstruction.Type.ADD,
                                    parameterValue1,
                                    parameterValue2,
                                    valueExpectedToBeReturned));
            default -> false;
        };
    }

    /**
     * Entry point for instance calls: the receiver's real value is taken before dispatch, and only
     * calls with zero or one argument are modeled.
     */
    boolean createExpression(
            Z3ContextManager z3ContextManager,
            StackValue stackValue,
            String methodName,
            List<MethodParameter> parameters,
            Value valueExpectedToBeReturned) {
        var localVariableValue = stackValue.getRealValue();
        return switch (parameters.size()) {
            case 0 ->
                    treatNumberMethodsWithZeroParameters(
                            z3ContextManager, methodName, valueExpectedToBeReturned, localVariableValue);
            case 1 ->
                    treatNumberMethodsWithOneParameters(z3ContextManager, methodName, parameters,
                            valueExpectedToBeReturned, localVariableValue);
            default -> false;
        };
    }

    private boolean treatNumberMethodsWithZeroParameters(Z3ContextManager z3ContextManager,
                                                         String methodName, Value valueExpectedToBeReturned, Value localVariableValue) {

        // Only these four conversions are matched; other names, including shortValue and
        // byteValue, fall through to false.
        if (methodName.equals("doubleValue") || methodName.equals("floatValue")
                || methodName.equals("intValue") || methodName.equals("longValue")) {
            return z3ContextManager
                    .createExpression(
                            new NumberNumberValueExpressionCreator(localVariableValue,
                                    valueExpectedToBeReturned));
        } else {
            return false;
        }
    }

    private boolean treatNumberMethodsWithOneParameters(Z3ContextManager z3ContextManager,
                                                        String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned,
                                                        Value localVariableValue) {
        Value parameterValue1;

        // get(0) is safe here because the instance dispatcher calls this method only when there is
        // exactly one argument.
        parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        // compareTo reuses the static compare creator with the receiver as the first operand, so
        // a.compareTo(b) is modeled as compare(a, b).
        if (methodName.equals("compareTo")) {
            return z3ContextManager.createExpression(
                    new NumberCompareExpressionCreator(localVariableValue, parameterValue1,
                            valueExpectedToBeReturned));
        } else if ("add".equals(methodName) || "subtract".equals(methodName)
                || "multiply".equals(methodName) || "divide".equals(methodName)) {
            // the method name maps directly onto the arithmetic instruction type
            return z3ContextManager.createExpression(
                    new ArithmeticExpressionCreator(
                            ArithmeticInstruction.Type.valueOf(methodName.toUpperCase()),
                            localVariableValue, parameterValue1,
                            valueExpectedToBeReturned));
        }
        // Reached for any other single-argument method name, so the caller gets false and no
        // creator is registered.
        return false;
    }

    /**
     * Returns nothing, so the result of createExpression is dropped and callers cannot tell
     * whether a creator was built from this method alone.
     */
    public void createExpressionForBigConstructor(
            Z3ContextManager z3ContextManager,
            List<MethodParameter> parameters,
            Value valueExpectedToBeReturned) {

        // A constructor call with zero or with two or more arguments is not modeled; instead the
        // manager is told why through a failure reason.
        if (parameters.size() != 1) {
            z3ContextManager.markCouldNotCreateSomeExpressionCreator(
                    ExpressionCreatorFailureReasons.METHOD_CALL_INSTRUCTION_CONSTRUCTION_UNFILLED_PARAMS);
            return;
        }
        var parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        // A string argument such as "12.5" goes through the parse creator and a numeric argument
        // goes through plain conversion. If the argument's type is neither, nothing is created and
        // no failure reason is recorded.
        if (TypeUtil.isString(parameterValue.getValueType())) {
            z3ContextManager.createExpression(
                    new NumberParseNumberExpressionCreator(
                            parameterValue, valueExpectedToBeReturned));
        } else if (TypeUtil.isNumber(parameterValue.getValueType())) {
            z3ContextManager.createExpression(
                    new ConversionExpressionCreator(parameterValue, valueExpectedToBeReturned));
        }
    }
}
