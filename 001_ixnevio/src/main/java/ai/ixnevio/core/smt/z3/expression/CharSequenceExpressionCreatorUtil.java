/*
 * Handles isEmpty on a CharSequence receiver with no arguments. It builds the expression through a
 * StringIsEmptyExpressionCreator fed the receiver's real value and the expected result, and
 * returns false for everything else.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringIsEmptyExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CharSequenceExpressionCreatorUtil {

    static boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        var localVariableValue = stackValue.getRealValue();
        // Every argument's real value is read up front, but only the emptiness of the list is used
        // afterwards, so isEmpty with any argument is rejected.
        var valueParameters = parameters.stream().map(p -> p.getParserStackValue().getRealValue()).toList();
        if("isEmpty".equals(methodName) && valueParameters.isEmpty()) {
            return z3ContextManager.createExpression(new StringIsEmptyExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        }
        return false;
    }
}
