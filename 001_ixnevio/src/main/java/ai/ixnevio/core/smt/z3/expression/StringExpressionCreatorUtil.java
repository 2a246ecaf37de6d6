/*
 * Translates String instance methods, String constructors and String static methods into Z3
 * expressions by picking a creator per method. Each of the three entry points branches on argument
 * count and then on method name, and returns the context manager's result or false when the
 * combination is unsupported. The static format and the instance formatted share
 * createStringFormatExpression. It flattens the varargs array's content into a list, builds the
 * formatting expression, then writes that list back onto the array value as fresh positional
 * content, which changes the argument as a side effect.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberToStringStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringCharAtExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringConcatExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringContainsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringEndsWithExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringEqualsIgnoreCaseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringFormattingExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringIndexOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringInitByteArrayExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringIsEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringJoinStaticExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringLengthExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringReplaceExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringSplitExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringStartsWithExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringSubstringExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringToLowerCaseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringTrimExpressionCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringExpressionCreatorUtil {

    /**
     * Instance entry: the receiver is the stack value's real value, and only zero, one or two
     * arguments are handled; any other count returns false without touching the context manager.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, StackValue stackValue, String methodName,
                                    List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value localVariableValue = stackValue.getRealValue();
        return switch (parameters.size()) {
            case 0 -> treatStringMethodsWithZeroParameters(z3ContextManager, methodName, valueExpectedToBeReturned, localVariableValue);
            case 1 -> treatStringMethodsWithOneParameter(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned, localVariableValue);
            case 2 -> treatStringMethodsWithTwoParameters(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned, localVariableValue);
            default -> false;
        };
    }

    /**
     * Constructor entry: only one-argument constructors are handled, so new String() or a
     * three-argument constructor returns false.
     */
    boolean createExpressionForConstructor(Z3ContextManager z3ContextManager, String methodName,
                                                  List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        return switch (parameters.size()) {
            case 1 -> treatStringConstructorMethodsWithOneParameter(z3ContextManager, methodName,
                    parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }

    /**
     * Only the bytecode constructor name "<init>" passes; the declared parameter type, not the
     * runtime value, then decides the creator.
     */
    private boolean treatStringConstructorMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName,
                                                                 List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        String parameterType = parameters.get(0).getType();
        return switch (methodName) {
            case "<init>" -> treatStringConstructorMethodsWithOneParameterBasedOnParameterType(z3ContextManager,
                    parameterType, parameters, valueExpectedToBeReturned);
            default -> false;
        };
    }

    /**
     * byte[] and char[] share StringInitByteArrayExpressionCreator, told apart by the ARRAY_TYPE
     * flag; any other declared type, such as a String or StringBuilder argument, returns false.
     */
    private boolean treatStringConstructorMethodsWithOneParameterBasedOnParameterType(Z3ContextManager z3ContextManager,
                                                                                     String parameterType,
                                                                                     List<MethodParameter> parameters,
                                                                                     Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        if (parameterType.equals("byte[]")) {
            return z3ContextManager.createExpression(new StringInitByteArrayExpressionCreator(parameterValue, valueExpectedToBeReturned,
                    StringInitByteArrayExpressionCreator.ARRAY_TYPE.BYTE));
        } else if (parameterType.equals("char[]")) {
            return z3ContextManager.createExpression(new StringInitByteArrayExpressionCreator(parameterValue, valueExpectedToBeReturned,
                    StringInitByteArrayExpressionCreator.ARRAY_TYPE.CHAR));
        }
        return false;
    }

    /**
     * The receiver is the only input besides the expected result; toUpperCase reuses the
     * lower-case creator with the TO_UPPER_CASE flag rather than a separate creator.
     */
    private boolean treatStringMethodsWithZeroParameters(Z3ContextManager z3ContextManager, String methodName,
                                                         Value valueExpectedToBeReturned, Value localVariableValue) {
        return switch (methodName) {
            case "isEmpty" -> z3ContextManager.createExpression(new StringIsEmptyExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            case "length" -> z3ContextManager.createExpression(new StringLengthExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            case "toLowerCase" -> z3ContextManager.createExpression(new StringToLowerCaseExpressionCreator(localVariableValue,
                    valueExpectedToBeReturned, StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_LOWER_CASE));
            case "toUpperCase" -> z3ContextManager.createExpression(new StringToLowerCaseExpressionCreator(localVariableValue,
                    valueExpectedToBeReturned, StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_UPPER_CASE));
            case "trim" -> z3ContextManager.createExpression(new StringTrimExpressionCreator(localVariableValue, valueExpectedToBeReturned));
            default -> false;
        };
    }

    private boolean treatStringMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName,
                                                      List<MethodParameter> parameters, Value valueExpectedToBeReturned,
                                                      Value localVariableValue) {
        // The single argument is resolved once and shared by every case below, including cases
        // that do not use it.
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        return switch (methodName) {
            case "charAt" -> z3ContextManager.createExpression(new StringCharAtExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            // concat is the only case that checks for nulls: List.of rejects null elements, so a
            // missing receiver or argument value returns false here instead of throwing.
            case "concat" -> {
                if (localVariableValue != null && parameterValue != null) {
                    yield z3ContextManager.createExpression(new StringConcatExpressionCreator(List.of(localVariableValue, parameterValue), valueExpectedToBeReturned));
                }
                yield false;
            }
            case "contains" -> z3ContextManager.createExpression(new StringContainsExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "endsWith" -> z3ContextManager.createExpression(new StringEndsWithExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "equals" -> z3ContextManager.createExpression(new StringEqualsExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "equalsIgnoreCase" -> z3ContextManager.createExpression(new StringEqualsIgnoreCaseExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "formatted" -> createStringFormatExpression(z3ContextManager, localVariableValue, parameterValue, valueExpectedToBeReturned);
            // One-argument indexOf, startsWith and substring pass null in the optional third slot
            // that the two-argument forms fill; substring(2) becomes (s, 2, null) while
            // substring(2, 5) becomes (s, 2, 5).
            case "indexOf" -> z3ContextManager.createExpression(new StringIndexOfExpressionCreator(localVariableValue, parameterValue, null, valueExpectedToBeReturned));
            case "split" -> z3ContextManager.createExpression(new StringSplitExpressionCreator(localVariableValue, parameterValue, valueExpectedToBeReturned));
            case "startsWith" -> z3ContextManager.createExpression(new StringStartsWithExpressionCreator(localVariableValue, parameterValue, null, valueExpectedToBeReturned));
            case "substring" -> z3ContextManager.createExpression(new StringSubstringExpressionCreator(localVariableValue, parameterValue, null, valueExpectedToBeReturned));
            // A one-argument toLowerCase or toUpperCase, for example with a locale, drops the
            // argument and builds the same expression as the zero-argument form.
            case "toLowerCase" -> z3ContextManager.createExpression(new StringToLowerCaseExpressionCreator(localVariableValue,
                    valueExpectedToBeReturned, StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_LOWER_CASE));
            case "toUpperCase" -> z3ContextManager.createExpression(new StringToLowerCaseExpressionCreator(localVariableValue,
                    valueExpectedToBeReturned, StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_UPPER_CASE));
            default -> false;
        };
    }

    private boolean treatStringMethodsWithTwoParameters(Z3ContextManager z3ContextManager, String methodName,
                                                       List<MethodParameter> parameters, Value valueExpectedToBeReturned,
                                                       Value localVariableValue) {
        // Both arguments are resolved before the name is matched, in call order, which the
        // creators below rely on when they read them as first and second operands.
        Value parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        Value parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        return switch (methodName) {
            case "indexOf" -> z3ContextManager.createExpression(new StringIndexOfExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "replace" -> z3ContextManager.createExpression(new StringReplaceExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "startsWith" -> z3ContextManager.createExpression(new StringStartsWithExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            case "substring" -> z3ContextManager.createExpression(new StringSubstringExpressionCreator(localVariableValue, parameterValue1, parameterValue2, valueExpectedToBeReturned));
            default -> false;
        };
    }

    /**
     * Static entry: only one or two arguments are handled; zero or three and more return false.
     */
    boolean createExpression(Z3ContextManager z3ContextManager, String methodName,
                               List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        if (parameters.size() == 1) {
            return treatStringStaticMethodsWithOneParameter(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned);
        } else if (parameters.size() == 2) {
            return treatStringStaticMethodsWithTwoParameter(z3ContextManager, methodName, parameters,
                    valueExpectedToBeReturned);
        }
        return false;
    }

    private boolean treatStringStaticMethodsWithOneParameter(Z3ContextManager z3ContextManager, String methodName,
                                                            List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value parameterValue = parameters.get(0).getParserStackValue().getRealValue();
        // valueOf picks a creator from the argument's value type: numbers go to the
        // number-to-string creator, and anything else becomes a one-element concatenation.
        // getValueType is called on the value, so a null real value fails here rather than
        // returning false.
        if ("valueOf".equals(methodName)) {
            if (TypeUtil.isNumber(parameterValue.getValueType())) {
                return z3ContextManager.createExpression(new NumberToStringStaticExpressionCreator(parameterValue, valueExpectedToBeReturned));
            }
            return z3ContextManager.createExpression(new StringConcatExpressionCreator(List.of(parameterValue), valueExpectedToBeReturned));
        }
        return false;
    }

    private boolean treatStringStaticMethodsWithTwoParameter(Z3ContextManager z3ContextManager, String methodName,
                                                            List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        Value parameterValue1 = parameters.get(0).getParserStackValue().getRealValue();
        Value parameterValue2 = parameters.get(1).getParserStackValue().getRealValue();
        // format is String.format, with the format string first and the varargs array second; join
        // takes the delimiter first and the elements second.
        if ("format".equals(methodName)) {
            return createStringFormatExpression(z3ContextManager, parameterValue1, parameterValue2, valueExpectedToBeReturned);
        } else if ("join".equals(methodName)) {
            return z3ContextManager.createExpression(new StringJoinStaticExpressionCreator(parameterValue1, parameterValue2, valueExpectedToBeReturned));
        }
        return false;
    }

    /**
     * Serves both the static format, whose first argument is the format string, and the instance
     * formatted, whose receiver is the format string and whose single argument is the varargs
     * array.
     */
    private boolean createStringFormatExpression(Z3ContextManager z3ContextManager, Value parameterValue1,
                                                 Value parameterValue2, Value valueExpectedToBeReturned) {
        List<Value> values = new ArrayList<>();
        // Only ArrayContent contributes arguments, in the iteration order of its value map; any
        // other or absent content leaves the list empty, so the format string is modelled with no
        // arguments.
        if (parameterValue2.getSuggestedContent() != null && parameterValue2.getSuggestedContent() instanceof ArrayContent arrayContent) {
            values.addAll(arrayContent.getValues().values());
        }
        // The context manager is handed to the creator as well as being the one that runs it.
        boolean expressionCreated = z3ContextManager.createExpression(new StringFormattingExpressionCreator(parameterValue1, values,
                valueExpectedToBeReturned, z3ContextManager));
        // Write the format arguments back into the varargs array, indexed by position
        Map<Integer, Value> valuesToMap = IntStream.range(0, values.size()).boxed()
                .collect(Collectors.toMap(Function.identity(), values::get));
        // Runs whether or not the expression was created, and replaces any suggested content the
        // array had. Keys are renumbered from zero, so content keyed 0 and 2 comes back keyed 0
        // and 1, and non-array content becomes an empty ArrayContent.
        parameterValue2.setSuggestedContent(new ArrayContent(valuesToMap));
        // The result reflects only the expression creation; the write-back above has already
        // happened either way.
        return expressionCreated;
    }
}
