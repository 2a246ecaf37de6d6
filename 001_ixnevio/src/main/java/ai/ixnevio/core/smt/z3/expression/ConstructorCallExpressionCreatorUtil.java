/*
 * Models the effect of a constructor call on the value it produces, choosing a handler from that
 * value's declared type. Strings, collections and java.math types are passed to their own utility
 * classes, which record expressions through the context's Z3ContextManager. A StringBuilder gets
 * its content set directly, and every other type is left untouched.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public final class ConstructorCallExpressionCreatorUtil {
    public static void createExpression(MethodPathBuilderContext methodPathBuilderContext, String methodName,
                                        List<MethodParameter> parameters, Value valueExpectedToBeReturned) {

        Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();
        // The checks run in order and only the first match acts, so a type that counts as more
        // than one category is handled by the earliest branch.
        if (TypeUtil.isString(valueExpectedToBeReturned.getValueType())) {
            StringExpressionCreatorUtil.createExpressionForConstructor(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned);
        } else if (TypeUtil.isCollection(valueExpectedToBeReturned.getValueType())) {
            CollectionExpressionCreatorUtil.createExpressionForConstructor(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned);
        } else if (TypeUtil.isJavaMathType(valueExpectedToBeReturned.getValueType())) {
            NumberExpressionCreatorUtil.createExpressionForBigConstructor(z3ContextManager, parameters, valueExpectedToBeReturned);
        } else if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.STRING_BUILDER) {
            // A StringBuilder built with no arguments, or with a first argument that is not a
            // String, starts from null initial content.
            Value initValues = null;
            if (!parameters.isEmpty() && TypeUtil.isString(parameters.get(0).getType())) {
                initValues = parameters.get(0).getParserStackValue().getRealValue();
            }
            // No solver expression is built for a StringBuilder; it keeps its state as content on
            // the value itself.
            valueExpectedToBeReturned.setContent(new StringBuilderContent(initValues));
        }
    }

}
