/*
 * Turns a call to an argument matcher named eq into a solver expression. It pairs the real value
 * of the call's first argument with the value the call is expected to return, in an
 * EqExpressionCreator handed to the shared Z3ContextManager.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.mock.EqExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ArgumentMatchersExpressionUtil {

    public static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // Any other name, or eq with no arguments, returns false without touching the context
        // manager; arguments past the first are ignored.
        if("eq".equals(methodName) && !parameters.isEmpty()) {
            var parameter1Value = parameters.get(0).getParserStackValue().getRealValue();
            return z3ContextManager.createExpression(new EqExpressionCreator(parameter1Value, valueExpectedToBeReturned));
        }
        return false;
    }
}
