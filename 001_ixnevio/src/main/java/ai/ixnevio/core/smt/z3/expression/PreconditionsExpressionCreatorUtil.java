/*
 * Turns calls to the precondition methods checkState, check, isTrue and checkArgument into Z3
 * expressions through one shared creator. The creator gets the checked first argument, the
 * expected return value and the exception type the failed check would throw. That type starts as
 * the method's default from a fixed table and is replaced by the return type of a second-argument
 * lambda when that type is a throwable. isMethodThrowsException answers from the same table, so
 * both methods agree on which names count as preconditions.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.preconditions.PreconditionsCheckStateStaticExpressionCreator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PreconditionsExpressionCreatorUtil {

    /**
     * Keys double as the set of supported method names; values are fully qualified default
     * exception class names.
     */
    private static final Map<String, String> PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS = new LinkedHashMap<>();

    static {
        PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS.put("checkState", "java.lang.IllegalStateException");
        PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS.put("check", "java.lang.Throwable");
        PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS.put("isTrue", "java.lang.IllegalArgumentException");
        PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS.put("checkArgument", "java.lang.IllegalArgumentException");
    }

    /**
     * Returns true only for a known name whose expression the context manager accepts. With no
     * parameters the checked value is null and is still handed to the creator.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, String methodName,
                                    List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.isEmpty() ? null : parameters.get(0).getParserStackValue().getRealValue();
        String exceptionType = PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS.get(methodName);
        // A lambda producing a throwable as second argument overrides the default exception type
        if (parameters.size() > 1) {
            StackValue stackValue = parameters.get(1).getParserStackValue();
            // Only invokedynamic values are inspected, so any other second argument, such as a
            // message string, keeps the default; checkArgument with a message still yields
            // IllegalArgumentException.
            if (stackValue instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
                String returnType = invokeDynamicStackValue.getMethodCallInstructionForInvokeDynamicInstruction().getReturnType().getLeft();
                if (TypeUtil.isThrowable(returnType)) {
                    exceptionType = returnType;
                }
            }
        }
        // For an unknown name exceptionType is null from the map lookup, but this check returns
        // false before that null reaches a creator.
        if (PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS.containsKey(methodName)) {
            return z3ContextManager.createExpression(new PreconditionsCheckStateStaticExpressionCreator(parameterValue,
                    valueExpectedToBeReturned, exceptionType));
        }
        return false;
    }

    public boolean isMethodThrowsException(String methodName) {
        return PRECONDITION_METHODS_WITH_DEFAULT_EXCEPTIONS.containsKey(methodName);
    }
}
