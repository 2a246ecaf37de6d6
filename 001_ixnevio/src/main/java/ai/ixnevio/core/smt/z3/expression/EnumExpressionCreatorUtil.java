/*
 * Builds solver expressions for enum calls in two forms: instance calls on an enum value, and the
 * static values and valueOf calls on an enum class. Each overload returns the boolean result of
 * Z3ContextManager.createExpression, or false when the call is not covered. Before creating an
 * expression, both may rewrite an enum value whose concrete class is still unknown, giving it a
 * default enum class name and marking it updated.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.ReflectionValueFillerUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumCompareToExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumEqualsExprCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumMethodCallExprCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumValueOfStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumValuesStaticExpressionCreator;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class EnumExpressionCreatorUtil {

    /**
     * equals and compareTo with one argument get dedicated creators; other methods fall through to
     * a generic creator subject to the checks below.
     */
    static boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value localVariableValue = stackValue.getRealValue();
        // All arguments are resolved up front because every creator below takes real values, not
        // stack values.
        List<Value> valueParameters = parameters.stream().map(p -> p.getParserStackValue().getRealValue()).toList();
        if ("equals".equals(methodName) && valueParameters.size() == 1) {
            return z3ContextManager.createExpression(new EnumEqualsExprCreator(localVariableValue, valueParameters.get(0), null, valueExpectedToBeReturned));
        } else if ("compareTo".equals(methodName) && valueParameters.size() == 1) {
            return z3ContextManager.createExpression(new EnumCompareToExpressionCreator(localVariableValue, valueParameters.get(0), valueExpectedToBeReturned));
        }
        // Calling ordinal or name on a value typed only as java.lang.Enum and with no content yet
        // first pins it to a default enum class. The same name is written to both the value and
        // the stack entry so the two stay consistent before the reflection check below.
        if (("ordinal".equals(methodName) || "name".equals(methodName))
                && "java.lang.Enum".equals(localVariableValue.getValueType()) && localVariableValue.getContent() == null) {
            String enumClassName = ReflectionValueFillerUtil.getDefaultSpecialStringValue("enum");
            localVariableValue.setValueType(enumClassName);
            localVariableValue.valueUpdated();
            stackValue.setClassType(enumClassName);
        }
        // The generic creator is used only when the reflection check passes and the return type is
        // basic; anything else returns false.
        if (RealMethodCallerUtil.areAllParametersSupportedForReflectionSecondCheck(stackValue, parameters, valueExpectedToBeReturned)
                && TypeUtil.isBasicType(valueExpectedToBeReturned.getValueType())) {
            return z3ContextManager.createExpression(new EnumMethodCallExprCreator(localVariableValue, methodName, valueParameters, valueExpectedToBeReturned));

        }
        return false;
    }

    /**
     * The static overload is chosen by the caller passing the class name instead of a stack value.
     */
    static boolean createExpression(Z3ContextManager z3ContextManager, String staticClassName, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        if (methodName.equals("values") && parameters.isEmpty()) {
            return z3ContextManager.createExpression(new EnumValuesStaticExpressionCreator(staticClassName, valueExpectedToBeReturned));
        } else if (methodName.equals("valueOf")) {
            if (parameters.size() == 1) {
                return z3ContextManager.createExpression(new EnumValueOfStaticExpressionCreator(staticClassName, parameters.get(0).getParserStackValue().getRealValue(), valueExpectedToBeReturned));
            } else if (parameters.size() == 2) {
                Value realValue = parameters.get(0).getParserStackValue().getRealValue();
                String enumClassName = realValue.getValueType();
                // When the first argument is a class value, its content is taken as the enum name;
                // otherwise its value type is used as the name.
                if (TypeUtil.isClassType(enumClassName)) {
                    enumClassName = realValue.getContentValueToString();
                    // A class argument with no known content is assigned the default enum name as
                    // both its generic type and its content, so later reads of this argument see
                    // the same class.
                    if (enumClassName == null) {
                        enumClassName = ReflectionValueFillerUtil.getDefaultSpecialStringValue("enum");
                        realValue.setGenericValueType(enumClassName);
                        realValue.setContent(RegularContent.create(enumClassName));
                        realValue.valueUpdated();
                    }
                }
                // The second argument is the constant name to look up within the chosen enum
                // class.
                return z3ContextManager.createExpression(new EnumValueOfStaticExpressionCreator(enumClassName, parameters.get(1).getParserStackValue().getRealValue(), valueExpectedToBeReturned));

            }
        }
        return false;

    }
}
