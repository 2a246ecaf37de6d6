/*
 * Models instance calls on arbitrary objects: toString and getClass with no arguments, and equals
 * with exactly one. Each call that matches wraps the manager's boolean in a new
 * ExpressionCreatorResult. Any other call returns the incoming result object unchanged, so an
 * earlier outcome passes through.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.object.ObjectEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.object.ObjectGetClassExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringConcatExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectExpressionCreatorUtil {

    /**
     * The last parameter is the fallback: it is what the caller gets back when neither a matching
     * name nor a matching argument count is found.
     */
    ExpressionCreatorResult createExpression(
            Z3ContextManager z3ContextManager,
            StackValue stackValue,
            String methodName,
            List<MethodParameter> parameters,
            Value valueExpectedToBeReturned,
            ExpressionCreatorResult expressionCreatorResult) {
        var localVariableValue = stackValue.getRealValue();

        // Zero-argument calls are routed first, so a no-argument equals goes to the zero-argument
        // handler, which returns the fallback for it.
        if (parameters.isEmpty()) {
            return treatMethodsWithZeroArguments(z3ContextManager, methodName,
                    valueExpectedToBeReturned, localVariableValue, expressionCreatorResult);
        } else if ("equals".equals(methodName) && parameters.size() == 1) {
            // The receiver becomes the left operand and the single argument the right, so
            // a.equals(b) is compared in that order.
            return new ExpressionCreatorResult(
                    z3ContextManager.createExpression(
                            new ObjectEqualsExpressionCreator(
                                    localVariableValue, parameters.get(0)
                                            .getParserStackValue().getRealValue(),
                                    valueExpectedToBeReturned)));
        } else {
            return expressionCreatorResult;
        }
    }

    private ExpressionCreatorResult treatMethodsWithZeroArguments(Z3ContextManager z3ContextManager,
                                                                  String methodName, Value valueExpectedToBeReturned, Value localVariableValue,
                                                                  ExpressionCreatorResult expressionCreatorResult) {
        if ("toString".equals(methodName)) {
            // toString is modeled as a string concatenation of the receiver alone, reusing the
            // string concat creator with a one-element list.
            return new ExpressionCreatorResult(z3ContextManager
                    .createExpression(
                            new StringConcatExpressionCreator(List.of(localVariableValue),
                                    valueExpectedToBeReturned)));
        } else if ("getClass".equals(methodName)) {
            // getClass gets its own creator, which links the receiver to the expected class value.
            return new ExpressionCreatorResult(z3ContextManager
                    .createExpression(
                            new ObjectGetClassExpressionCreator(localVariableValue,
                                    valueExpectedToBeReturned)));
        } else {
            return expressionCreatorResult;
        }
    }
}
