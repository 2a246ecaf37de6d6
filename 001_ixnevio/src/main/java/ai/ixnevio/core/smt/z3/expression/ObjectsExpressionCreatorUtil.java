/*
 * Models static null-check and equality helpers chosen by method name. requireNonNull and equals
 * go through expression creators. isNull and nonNull are settled right away by writing a boolean
 * content into the expected value, with no creator involved, and they always report true. Unknown
 * names return false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.object.ObjectEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.objects.ObjectsRequireNonNullStaticExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectsExpressionCreatorUtil {

    boolean createExpression(
            Z3ContextManager z3ContextManager,
            String methodName,
            List<MethodParameter> parameters,
            Value valueExpectedToBeReturned) {
        // A call with no arguments leaves this null. The creators then receive null, and isNull
        // and nonNull treat it as a null argument.
        var parameterValue =
                parameters.isEmpty() ? null : parameters.get(0).getParserStackValue().getRealValue();
        return switch (methodName) {
            case "requireNonNull" ->
                    z3ContextManager.createExpression(
                            new ObjectsRequireNonNullStaticExpressionCreator(
                                    parameterValue, valueExpectedToBeReturned));
            case "isNull" -> {
                // The answer is computed here: an argument whose Java reference is null, or whose
                // type is NULL, gives true, so no solver work is needed.
                valueExpectedToBeReturned
                        .setContent(
                                RegularContent.create(
                                        parameterValue == null || parameterValue.getIxnevioType() == IxnevioType.NULL));
                yield true;
            }
            case "nonNull" -> {
                // This is the exact negation of the isNull test, so the two always give opposite
                // contents for the same argument.
                valueExpectedToBeReturned
                        .setContent(
                                RegularContent.create(
                                        parameterValue != null && parameterValue.getIxnevioType() != IxnevioType.NULL));
                yield true;
            }
            case "equals" -> {
                // When there are fewer than two arguments the right operand is null, and the
                // creator is still called with it rather than returning false.
                var parameterValue2 =
                        parameters.size() < 2 ? null : parameters.get(1).getParserStackValue().getRealValue();
                yield z3ContextManager.createExpression(
                        new ObjectEqualsExpressionCreator(parameterValue, parameterValue2,
                                valueExpectedToBeReturned));
            }
            default -> false;
        };
    }
}
