package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.SolverContext;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberToStringCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringCharAtExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringConcatExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringContainsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringEndsWithExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringEqualsIgnoreCaseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringFormatExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringIndexOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringInitByteArrayExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringIsEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringJoinCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringLengthCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringReplaceCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringSplitCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringToLowerCaseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StartsWithCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.SubstringCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.TrimCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Handler for String instance methods, constructors and static methods. Every entry point
 * dispatches by argument count first, then by name.
 */
public final class StringExpressionHandler {

  /**
   * Processes {@link java.lang.String} instance calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param frame  Stack frame providing the string instance value
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handleStringInstanceCall(SolverContext solver, StackValue frame, String name,
                                          List<MethodParameter> params, Value retVal) {
    // The receiver on the stack is the string symbol passed to every instance creator.
    Value string = frame.getValue();

    // Overloads such as indexOf, startsWith and substring are routed by arity. The one-argument
    // forms pass null where the two-argument forms pass their second value.
    return switch (params.size()) {
      case 0 -> handleStringNoArgCall(solver, name, retVal, string);
      case 1 -> handleStringOneArgCall(solver, name, params, retVal, string);
      case 2 -> handleStringTwoArgCall(solver, name, params, retVal, string);
      default -> false;
    };
  }

  /**
   * Processes {@link java.lang.String} new calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver     Solver context
   * @param methodName Method name
   * @param params     Extracted call parameters
   * @param retVal     Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handleStringNewCall(SolverContext solver, String methodName, List<MethodParameter> params,
                                     Value retVal) {
    // Only single-argument constructors are considered.
    return switch (params.size()) {
      case 1 -> handleStringInitDispatch(solver, methodName, params, retVal);
      default -> false;
    };
  }

  private static boolean handleStringInitDispatch(SolverContext solver, String methodName,
                                                  List<MethodParameter> params, Value retVal) {
    // The first parameter's type is compared against source-style names such as "byte[]" and
    // "char[]", not against JVM descriptors.
    String methodDesc = params.get(0).getType();
    return switch (methodName) {
      // "<init>" is the JVM name for a constructor.
      case "<init>" -> handleStringInitArrayCall(solver, methodDesc, params, retVal);
      default -> false;
    };
  }

  private static boolean handleStringInitArrayCall(SolverContext solver, String methodDesc,
                                                   List<MethodParameter> params, Value retVal) {
    Value arrayArg = params.get(0).getParserStackValue().getValue();

    // Byte and char arrays share one creator and differ only in ARRAY_TYPE.
    if (methodDesc.equals("byte[]")) {
      return solver.applyCreator(
          new StringInitByteArrayExpressionCreator(arrayArg, retVal,
              StringInitByteArrayExpressionCreator.ARRAY_TYPE.BYTE));
    } else if (methodDesc.equals("char[]")) {
      return solver.applyCreator(
          new StringInitByteArrayExpressionCreator(arrayArg, retVal,
              StringInitByteArrayExpressionCreator.ARRAY_TYPE.CHAR));
    }

    return false;
  }

  private static boolean handleStringNoArgCall(SolverContext solver, String name, Value retVal, Value string) {
    // Switching on a null name would throw NullPointerException, so name must be non-null here.
    return switch (name) {
      case "isEmpty" -> solver.applyCreator(new StringIsEmptyExpressionCreator(string, retVal));
      case "length" -> solver.applyCreator(new StringLengthCreator(string, retVal));
      // toLowerCase and toUpperCase share one creator and differ only in CHANGE_CASE_TYPE.
      case "toLowerCase" ->
          solver.applyCreator(new StringToLowerCaseExpressionCreator(string, retVal,
              StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_LOWER_CASE));
      case "toUpperCase" ->
          solver.applyCreator(new StringToLowerCaseExpressionCreator(string, retVal,
              StringToLowerCaseExpressionCreator.CHANGE_CASE_TYPE.TO_UPPER_CASE));
      case "trim" -> solver.applyCreator(new TrimCreator(string, retVal));
      default -> false;
    };
  }

  private static boolean handleStringOneArgCall(SolverContext solver, String name, List<MethodParameter> params,
                                                Value retVal, Value string) {
    // The caller guarantees exactly one parameter here.
    Value arg1 = params.get(0).getParserStackValue().getValue();

    return switch (name) {
      case "charAt" -> solver.applyCreator(new StringCharAtExpressionCreator(string, arg1, retVal));
      case "concat" ->
          (string != null && arg1 != null) &&
              solver.applyCreator(new StringConcatExpressionCreator(List.of(string, arg1), retVal));
      case "contains" ->
          solver.applyCreator(new StringContainsExpressionCreator(string, arg1, retVal));
      case "endsWith" ->
          solver.applyCreator(new StringEndsWithExpressionCreator(string, arg1, retVal));
      case "equals" ->
          solver.applyCreator(new StringEqualsExpressionCreator(string, arg1, retVal));
      case "equalsIgnoreCase" ->
          solver.applyCreator(new StringEqualsIgnoreCaseExpressionCreator(string, arg1, retVal));
      case "indexOf" ->
          solver.applyCreator(new StringIndexOfExpressionCreator(string, arg1, null, retVal));
      case "split" -> solver.applyCreator(new StringSplitCreator(string, arg1, retVal));
      // startsWith and substring follow the same pattern: null here, the second argument in the
      // two-argument form.
      case "startsWith" -> solver.applyCreator(new StartsWithCreator(string, arg1, null, retVal));
      case "substring" -> solver.applyCreator(new SubstringCreator(string, arg1, null, retVal));
      // For formatted, the receiver is the format and the single argument is the varargs array.
      case "formatted" -> applyStringFormat(solver, string, arg1, retVal);
      default -> false;
    };
  }

  private static boolean handleStringTwoArgCall(SolverContext solver, String name, List<MethodParameter> params,
                                                Value retVal, Value string) {
    // The caller guarantees exactly two parameters here.
    Value arg1 = params.get(0).getParserStackValue().getValue();
    Value arg2 = params.get(1).getParserStackValue().getValue();

    return switch (name) {
      case "indexOf" ->
          solver.applyCreator(new StringIndexOfExpressionCreator(string, arg1, arg2, retVal));
      case "replace" -> solver.applyCreator(new StringReplaceCreator(string, arg1, arg2, retVal));
      case "startsWith" ->
          solver.applyCreator(new StartsWithCreator(string, arg1, arg2, retVal));
      case "substring" -> solver.applyCreator(new SubstringCreator(string, arg1, arg2, retVal));
      default -> false;
    };
  }

  /**
   * Processes {@link java.lang.String} static calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handleStringStaticCall(SolverContext solver, String name,
                                        List<MethodParameter> params, Value retVal) {
    // One-argument static calls go to valueOf handling and two-argument calls to format/join.
    // Anything else returns false.
    if (params.size() == 1) {
      return handleStringValueOfCall(solver, name, params, retVal);
    } else if (params.size() == 2) {
      return handleStringFormatJoinCall(solver, name, params, retVal);
    }
    return false;
  }

  /**
   * Processes {@link java.lang.String} valueOf calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  private static boolean handleStringValueOfCall(SolverContext solver, String name, List<MethodParameter> params,
                                                 Value retVal) {
    Value param = params.get(0).getParserStackValue().getValue();

    if ("valueOf".equals(name)) {
      // valueOf is modeled only for numeric argument types. Other types fall through to false.
      // param must not be null.
      if (TypeUtil.isNumber(param.getValueType())) {
        return solver.applyCreator(new NumberToStringCreator(param, retVal));
      }
    }

    return false;
  }

  /**
   * Processes {@link java.lang.String} format and join calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  private static boolean handleStringFormatJoinCall(SolverContext solver, String name,
                                                    List<MethodParameter> params, Value retVal) {
    // For join, the value named format holds the delimiter and args holds the elements.
    Value format = params.get(0).getParserStackValue().getValue();
    Value args = params.get(1).getParserStackValue().getValue();

    if ("format".equals(name)) {
      return applyStringFormat(solver, format, args, retVal);
    } else if ("join".equals(name)) {
      return solver.applyCreator(new StringJoinCreator(format, args, retVal));
    }

    return false;
  }

  /**
   * Adds constraints for a Java {@link String#format} or {@link String#formatted}
   * method call to the solver. If the arguments have array suggestions, they are
   * assigned to the implied arguments.
   *
   * @param solver      Solver context
   * @param format      {@link Value} providing the String format
   * @param args        {@link Value} providing the array of args used to format the string
   * @param formatValue {@link Value} corresponding to the formatted String
   * @return {@code true} if the constraint was created
   */
  private static boolean applyStringFormat(SolverContext solver, Value format, Value args,
                                           Value formatValue) {
    List<Value> suggestedArgs = new ArrayList<>();
    // Suggested content is expanded only when it is array content. Otherwise the creator receives
    // an empty argument list.
    if (args.getSuggestedContent() != null
        && args.getSuggestedContent() instanceof ArrayContent argsArray) {
      suggestedArgs.addAll(argsArray.getValues().values());
    }

    // The creator runs before the suggestion is replaced, so it sees the suggested values as
    // collected.
    boolean result = solver.applyCreator(
        new StringFormatExpressionCreator(format, suggestedArgs, formatValue));

    // The suggestion is rebuilt with dense zero-based keys. For example, three suggested values
    // come out keyed 0, 1 and 2, whatever their original keys.
    Map<Integer, Value> actualValues =
        IntStream.range(0, suggestedArgs.size()).boxed().collect(Collectors.toMap(i -> i,
            suggestedArgs::get));
    // This step runs even when the creator fails. When nothing was suggested, args ends up with an
    // empty ArrayContent.
    args.setSuggestedContent(new ArrayContent(actualValues));

    // The result reports only whether the format constraint was created.
    return result;
  }

  private StringExpressionHandler() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
