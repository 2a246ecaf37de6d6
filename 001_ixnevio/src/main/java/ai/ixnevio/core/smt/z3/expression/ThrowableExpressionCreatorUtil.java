/*
 * Maps a method call on a throwable stack value to an expression result. For getMessage, the
 * constraints are built by a dedicated creator run through the context manager. For getCause on an
 * exception-typed or unknown-typed value, success is reported without adding a constraint. Any
 * other case returns null.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.misc.ThrowableGetMessageExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ThrowableExpressionCreatorUtil {

    static ExpressionCreatorResult createExpression(final Z3ContextManager z3ContextManager, final StackValue stackValue,
                                                    final String methodName, final Value valueExpectedToBeReturned) {

        // The real value recorded for the stack value is both the receiver whose type is checked
        // and the input to the getMessage creator.
        final Value localVariableValue = stackValue.getRealValue();
        if ("getMessage".equals(methodName)) {
            return new ExpressionCreatorResult(z3ContextManager.createExpression(new ThrowableGetMessageExpressionCreator(localVariableValue, valueExpectedToBeReturned)));
        }
        if ("getCause".equals(methodName) && List.of(IxnevioType.EXCEPTION, IxnevioType.UNKNOWN).contains(localVariableValue.getIxnevioType())) {
            return new ExpressionCreatorResult(true);
        }
        return null;
    }
}
