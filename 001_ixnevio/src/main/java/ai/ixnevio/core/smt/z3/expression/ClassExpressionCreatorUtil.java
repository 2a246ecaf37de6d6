/*
 * Covers calls on Class in two overloads. The one taking a stack value maps the four name getters
 * on a Class receiver to a Property for ClassPropertyExpressionCreator. The one taking only
 * parameters handles the static forName with one argument. Both read real values from the parser's
 * stack values, hand them with the expected result to the Z3ContextManager, and return false for
 * anything unmatched.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.nativeclass.ClassForNameExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.nativeclass.ClassPropertyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.nativeclass.ClassPropertyExpressionCreator.Property;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ClassExpressionCreatorUtil {

    static boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName, Value valueExpectedToBeReturned) {
        var localVariableValue = stackValue.getRealValue();
        // Matched on the name alone, without checking the argument count; for example, getName
        // becomes Property.NAME paired with the receiver's real value.
        return switch (methodName) {
            case "getSimpleName" -> z3ContextManager.createExpression(new ClassPropertyExpressionCreator(Property.SIMPLE_NAME, localVariableValue, valueExpectedToBeReturned));
            case "getName" -> z3ContextManager.createExpression(new ClassPropertyExpressionCreator(Property.NAME, localVariableValue, valueExpectedToBeReturned));
            case "getCanonicalName" -> z3ContextManager.createExpression(new ClassPropertyExpressionCreator(Property.CANONICAL_NAME, localVariableValue, valueExpectedToBeReturned));
            case "getTypeName" -> z3ContextManager.createExpression(new ClassPropertyExpressionCreator(Property.TYPE_NAME, localVariableValue, valueExpectedToBeReturned));
            default -> false;
        };
    }

    static boolean createExpression(Z3ContextManager z3ContextManager, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        // Only a single-argument call reaches the name check, so forName with three arguments
        // falls to the default and returns false.
        return switch (parameters.size()) {
            case 1 -> treatClassStaticMethodsUtilityWithOneParameter(z3ContextManager, parameters, methodName, valueExpectedToBeReturned);
            default -> false;
        };
    }

    /**
    * static Class<?> forName(String className)
    */
    private static boolean treatClassStaticMethodsUtilityWithOneParameter(Z3ContextManager z3ContextManager, List<MethodParameter> parameters, String methodName, Value valueExpectedToBeReturned) {
        // The first argument is taken as the class name, and its real value feeds the creator.
        var className = parameters.get(0).getParserStackValue().getRealValue();
        if("forName".equals(methodName)) {
            return z3ContextManager.createExpression(new ClassForNameExpressionCreator(className, valueExpectedToBeReturned));
        }
        return false;
    }
}
