/*
 * Sends a reactive method call on a stack value to an expression creator on the Z3 context
 * manager; only delayElement and delayElements are handled.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.reactive.ReactiveDelayElementExpressionCreator;

import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ReactiveExpressionCreatorUtil {

    public static boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, Value valueExpectedToBeReturned) {
        Value localVariableValue = stackValue.getRealValue();
        // Any other name, such as map, creates nothing and returns false.
        if(Set.of("delayElement", "delayElements").contains(methodName)) {
            return z3ContextManager.createExpression(new ReactiveDelayElementExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        }
        return false;
    }

}
