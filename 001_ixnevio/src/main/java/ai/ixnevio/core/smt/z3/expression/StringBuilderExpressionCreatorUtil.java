/*
 * Maps StringBuilder instance calls append, toString, isEmpty and length onto Z3 expression
 * creators, using the builder's real value from the stack as the receiver. Unsupported names, or
 * append with other than one argument, return false instead of creating an expression.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringBuilderAppendExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringBuilderIsEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringBuilderLengthExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringBuilderToStringExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringBuilderExpressionCreatorUtil {

    /**
     * All arguments are resolved to real values up front, whatever the method name.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue,
                                    String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value localVariableValue = stackValue.getRealValue();
        List<Value> valueParameters = parameters.stream().map(p -> p.getParserStackValue().getRealValue()).toList();
        // append is accepted only with exactly one argument, so a three-argument append returns
        // false; the other three names ignore how many arguments arrived.
        if ("append".equals(methodName) && valueParameters.size() == 1) {
            return z3ContextManager.createExpression(new StringBuilderAppendExpressionCreator(localVariableValue, valueParameters.get(0), valueExpectedToBeReturned));
        } else if ("toString".equals(methodName)) {
            return z3ContextManager.createExpression(new StringBuilderToStringExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        } else if ("isEmpty".equals(methodName)) {
            return z3ContextManager.createExpression(new StringBuilderIsEmptyExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        } else if ("length".equals(methodName)) {
            return z3ContextManager.createExpression(new StringBuilderLengthExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        }
        return false;
    }
}
