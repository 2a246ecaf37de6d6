/*
 * Translates a two-argument assertThat call into a solver expression by inspecting the matcher
 * argument, whose suggested content records the static factory call that built it. Two shapes are
 * recognised: an unfilled basic value against equalTo(x), and an unfilled throwable against
 * is(instanceOf(x)). Anything else, including null arguments or other matcher chains, returns
 * false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.assertions.AssertThatBasicTypeEqualToExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.assertions.AssertThatThrowableIsInstanceOfExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MatcherAssertExpressionUtil {

    public static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters) {
        // Only the two-argument form is handled; for example, assertThat with a reason string and
        // three arguments goes straight to false.
        if ("assertThat".equals(methodName) && parameters.size() == 2) {
            Value parameter1Value = parameters.get(0).getParserStackValue().getRealValue();
            Value parameter2Value = parameters.get(1).getParserStackValue().getRealValue();

            // Either argument may lack a real value on the stack, and then no constraint can be
            // formed.
            if (parameter1Value == null || parameter2Value == null) {
                return false;
            }
            // The actual value must be a basic type that is not yet filled, so the solver can
            // still choose it to equal the single argument given to equalTo.
            if (parameter1Value.getIxnevioType() == IxnevioType.BASIC && !parameter1Value.isFilled()
                    && parameter2Value.getSuggestedContent() instanceof StaticMethodReturnContent staticMethodReturnContent
                    && ("equalTo".equals(staticMethodReturnContent.getMethod())
                    && staticMethodReturnContent.getParameters().size() == 1)) {
                Value valueToBeEqual = staticMethodReturnContent.getParameters().get(0).getValue();
                return z3ContextManager.createExpression(new AssertThatBasicTypeEqualToExpressionCreator(parameter1Value, valueToBeEqual));
            } else if (TypeUtil.isThrowable(parameter1Value.getValueType()) && !parameter1Value.isFilled()
                    && parameter2Value.getSuggestedContent() instanceof StaticMethodReturnContent staticMethodReturnContentIs
                    && ("is".equals(staticMethodReturnContentIs.getMethod())
                    && staticMethodReturnContentIs.getParameters().size() == 1)) {
                Value parameterToIs = staticMethodReturnContentIs.getParameters().get(0).getValue();
                // parameterToIs is checked for null here because, unlike the outer arguments, it
                // comes from recorded call parameters.
                if (parameterToIs != null && parameterToIs.getSuggestedContent() instanceof StaticMethodReturnContent staticMethodReturnContentInstanceOf
                        && ("instanceOf".equals(staticMethodReturnContentInstanceOf.getMethod())
                        && staticMethodReturnContentInstanceOf.getParameters().size() == 1)) {
                    Value parameterToInstanceOf = staticMethodReturnContentInstanceOf.getParameters().get(0).getValue();
                    return z3ContextManager.createExpression(new AssertThatThrowableIsInstanceOfExpressionCreator(parameter1Value, parameterToInstanceOf));
                }
            }
        }
        return false;
    }
}
