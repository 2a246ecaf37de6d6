/*
 * Maps calls on Stream instances (count, toList) and Stream static factories (empty, of,
 * ofNullable, concat) onto Z3 expression creators. Dispatch runs first by overload (instance or
 * static), then for statics by argument count, then by method name. Each path returns the context
 * manager's result, or false when the name and arity pair is not supported, so callers can tell an
 * untranslated call from a created expression.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamConcatStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamCountExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamEmptyStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamOfStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamToListExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StreamExpressionCreatorUtil {
    /**
     * Instance overload: the stream being called on is the stack value's real value, and arguments
     * are not consulted, so count and toList are matched by name alone. A null name falls through
     * to false because the comparison starts from the literal.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, Value valueExpectedToBeReturned) {
        Value localVariableValue = stackValue.getRealValue();
        if ("count".equals(methodName)) {
            return z3ContextManager.createExpression(new StreamCountExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        } else if ("toList".equals(methodName)) {
            return z3ContextManager.createExpression(new StreamToListExpressionCreator(localVariableValue, valueExpectedToBeReturned));
        }
        return false;
    }

    /**
     * Static overload: arity picks the helper before the name is checked, so a name is recognised
     * only with its expected count; concat with one argument reaches the one-parameter helper and
     * returns false, and three or more arguments always return false.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, String methodName,
                                    List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        return switch (parameters.size()) {
            case 0 -> treatStreamStaticMethodsWithZeroParameter(z3ContextManager, methodName, valueExpectedToBeReturned);
            case 1 -> treatStreamStaticMethodsWithOneParameter(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            case 2 -> treatStreamStaticMethodsWithTwoParameters(z3ContextManager, methodName, parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }

    private boolean treatStreamStaticMethodsWithZeroParameter(Z3ContextManager z3ContextManager, String methodName, Value valueExpectedToBeReturned) {
        // Unlike the instance overload this compares with methodName.equals, so the static helpers
        // need a non-null name.
        if (methodName.equals("empty")) {
            return z3ContextManager.createExpression(new StreamEmptyStaticExpressionCreator(valueExpectedToBeReturned));
        }
        return false;
    }

    private boolean treatStreamStaticMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName,
                                                            List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        // of and ofNullable share one creator, which receives the single argument's real value.
        if (methodName.equals("of") || methodName.equals("ofNullable")) {
            return z3ContextManager.createExpression(new StreamOfStaticExpressionCreator(parameterValue, valueExpectedToBeReturned));
        }
        return false;
    }

    private boolean treatStreamStaticMethodsWithTwoParameters(Z3ContextManager z3ContextManager, String methodName,
                                                              List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // Both argument values are resolved before the name is checked, so this lookup runs for
        // every two-argument static call, not only concat.
        Value parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        Value parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        if (methodName.equals("concat")) {
            return z3ContextManager.createExpression(new StreamConcatStaticExpressionCreator(parameterValue1, parameterValue2, valueExpectedToBeReturned));
        }
        return false;
    }
}
