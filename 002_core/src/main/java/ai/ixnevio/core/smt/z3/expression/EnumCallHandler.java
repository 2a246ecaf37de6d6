/*
 * Models calls on enum values and enum classes. Instance calls handle equals and compareTo with
 * one argument through dedicated creators, and otherwise fall back to a creator that evaluates the
 * named method when the reflection filler accepts the call and the result is a basic type. Static
 * calls handle values() and both valueOf forms, taking the enum class name from the owner or from
 * a Class argument. Unmatched calls return false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumCompareToExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumMethodExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumValueOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumValuesExpressionCreator;

import java.util.List;

public class EnumCallHandler {

    /**
     * Passed to the ReflectionValueFiller built for each instance call.
     */
    private final ClassLoader classLoader;

    public EnumCallHandler(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    boolean handleInstanceCall(Z3Solver solver, StackValue callerInstance, String methodName,
                               List<Parameter2> parameters, Value returnValue) {

        Value callerValue = callerInstance.getValue();
        // Unwrapped argument values in call order, shared by every creator below.
        List<Value> parameterValues = parameters.stream().map(p -> p.getParserStackValue().getValue()).toList();
        ReflectionValueFiller reflectionValueFiller = new ReflectionValueFiller(classLoader);

        if ("equals".equals(methodName) && parameterValues.size() == 1)
        {
            Value otherValue = parameterValues.get(0);
            return solver.applyCreator(new EnumEqualsExpressionCreator(callerValue, otherValue, null, returnValue));
        }
        if ("compareTo".equals(methodName) && parameterValues.size() == 1) {
            Value otherValue = parameterValues.get(0);
            return solver.applyCreator(new EnumCompareToExpressionCreator(callerValue, otherValue, returnValue));
        }

        // Both checks must pass: the filler must accept the receiver, arguments and result, and
        // the result type must be basic; any other return type gives false.
        if(reflectionValueFiller.isReflectionFriendly(callerInstance, parameters, returnValue) &&
                 TypeUtil.isBasicType(returnValue.getValueType())) {
            return solver.applyCreator(new EnumMethodExpressionCreator(callerValue, methodName, parameterValues, returnValue));
        }

        return false;
    }

    boolean handleStaticCall(Z3Solver solver, String callerType, String methodName,
                             List<Parameter2> parameters, Value returnValue) {

        // values()
        if (methodName.equals("values") && parameters.isEmpty()) {
            return solver.applyCreator(new EnumValuesExpressionCreator(callerType, returnValue));
        }

        // valueOf(String name) or valueOf(Class<T> enumType, String name)
        if (methodName.equals("valueOf")) {
            if (parameters.size() == 1) {
                // valueOf(String name)
                Value nameParam = parameters.get(0).getParserStackValue().getValue();

                return solver.applyCreator(new EnumValueOfExpressionCreator(callerType, nameParam, returnValue));
            } else if (parameters.size() == 2) {
                // valueOf(Class<T> enumType, String name)
                String enumClassName = parameters.get(0).getParserStackValue().getValue().getValueType();
                if(TypeUtil.isClassType(enumClassName)) {
                    enumClassName = parameters.get(0).getParserStackValue().getValue().getContentValueToString();
                }
                // The name is the second argument in this form and the first in the one-argument
                // form.
                Value nameParam = parameters.get(1).getParserStackValue().getValue();
                return solver.applyCreator(new EnumValueOfExpressionCreator(enumClassName, nameParam, returnValue));
            }
        }

        return false;
    }

}
