/*
 * Dispatches static Character calls by name and argument count. Only single-argument valueOf is
 * handled, by running a CharacterExpressionCreator through the context manager. Every other name
 * or arity returns false.
 */
package ai.ixnevio.core.smt.z3.expression.character;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CharacterExpressionCreatorUtil {

    public static boolean createExpression(final Z3ContextManager z3ContextManager, final String methodName,
                                                    final List<MethodParameter> parameterList, final Value valueExpectedToBeReturned) {

        if (parameterList.size() == 1) {
            return treatCharacterStaticMethodsWithOneParameter(z3ContextManager, methodName, parameterList, valueExpectedToBeReturned);
        }
        return false;
    }

    private static boolean treatCharacterStaticMethodsWithOneParameter(final Z3ContextManager z3ContextManager, final String methodName,
                                                  final List<MethodParameter> parameterList, final Value valueExpectedToBeReturned) {
        // The argument is the real value of the stack value that the parser recorded for the only
        // parameter. The method reports whatever createExpression returns.
        final Value parameterValue = parameterList.get(0).getParserStackValue().getRealValue();
        if (methodName.equals("valueOf")) {
            return z3ContextManager.createExpression(new CharacterExpressionCreator(parameterValue, valueExpectedToBeReturned));
        }
        return false;
    }
}
