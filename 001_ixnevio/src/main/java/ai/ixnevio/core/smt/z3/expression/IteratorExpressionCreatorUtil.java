/*
 * Maps a call on an iterator-typed stack value to the matching expression creator. hasNext and
 * next each hand the value's real value and the expected return value to their own creator, and
 * any other method name yields false without touching the context.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.iterator.IteratorHasNextExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.iterator.IteratorNextExpressionCreator;

import lombok.experimental.UtilityClass;

@UtilityClass
public class IteratorExpressionCreatorUtil {

    // stackValue is an iterator!
    static boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, Value valueExpectedToBeReturned) {
        // The creators work on the resolved real value, not on the stack value itself.
        Value localVariableValue = stackValue.getRealValue();
        if ("hasNext".equals(methodName)) {
            // The result is whatever createExpression reports for the chosen creator.
            return z3ContextManager.createExpression(new IteratorHasNextExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        } else if ("next".equals(methodName)) {
            return z3ContextManager.createExpression(new IteratorNextExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        }
        return false;
    }
}
