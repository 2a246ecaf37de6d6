/*
 * Turns Mockito mock and spy calls into expression creators. mock passes its first argument and,
 * if present, its second; spy needs exactly one argument. Other names or argument counts return
 * false without touching the context.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.mock.MockExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.mock.SpyExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MockitoExpressionUtil {

    public static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // mock needs at least its first argument. Any arguments after the second are ignored.
        if ("mock".equals(methodName) && !parameters.isEmpty()) {
            Value parameter1Value = parameters.get(0).getParserStackValue().getRealValue();
            // The second argument stays null when mock is called with a single argument, and it is
            // passed on as null.
            Value parameter2Value = null;
            if (parameters.size() > 1) {
                parameter2Value = parameters.get(1).getParserStackValue().getRealValue();
            }
            return z3ContextManager.createExpression(new MockExpressionCreator(parameter1Value, parameter2Value, valueExpectedToBeReturned));
        }
        // spy must have exactly one argument; spy with zero or two arguments returns false.
        if ("spy".equals(methodName) && parameters.size() == 1) {
            Value parameter1Value = parameters.get(0).getParserStackValue().getRealValue();
            return z3ContextManager.createExpression(new SpyExpressionCreator(parameter1Value, valueExpectedToBeReturned));
        }
        return false;
    }
}
