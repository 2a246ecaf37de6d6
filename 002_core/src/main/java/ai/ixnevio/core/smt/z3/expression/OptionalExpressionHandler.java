package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.SolverContext;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalEmptyExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalGetExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalOfNullableExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalOrElseExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.optional.OptionalIsPresentOrEmptyExpressionCreator;

import java.util.List;

/**
 * Handler for {@link java.util.Optional} method invocations.
 */
public final class OptionalExpressionHandler {

  /**
   * Routes Optional instance calls to the appropriate handler based on
   * argument count.
   *
   * @param solver Solver context
   * @param frame  Stack frame providing the optional instance value
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if the call was recognized Optional behavior
   */
  static boolean handleOptionalInstanceCall(SolverContext solver, StackValue frame, String name,
                                            List<MethodParameter> params, Value retVal) {
    // The receiver on the stack is the Optional symbol that every instance creator reads.
    Value optionalObject = frame.getValue();
    // Dispatch is by arity first, then by name. Calls with two or more arguments are never
    // modeled.
    return switch (params.size()) {
      case 0 -> handleOptionalNoArgCall(solver, name, retVal, optionalObject);
      case 1 -> handleOptionalOneArgCall(solver, name, params, retVal, optionalObject);
      default -> false;
    };
  }

  /**
   * Processes zero-argument Optional calls like {@code get()} and {@code isPresent()}.
   *
   * @param solver         Solver context
   * @param name           Method name
   * @param retVal         Synthetic return value symbol
   * @param optionalObject Synthetic optional state symbol
   * @return {@code true} if a constraint was added
   */
  private static boolean handleOptionalNoArgCall(SolverContext solver, String name, Value retVal,
                                                 Value optionalObject) {
    // A null name counts as unrecognized. Switching on a null string would throw
    // NullPointerException.
    if (name == null) return false;

    return switch (name) {
      case "get" -> solver.applyCreator(new OptionalGetExpressionCreator(optionalObject, retVal));
      // isEmpty and isPresent share one creator and differ only in the TYPE passed.
      case "isEmpty" ->
          solver.applyCreator(new OptionalIsPresentOrEmptyExpressionCreator(optionalObject, retVal,
              OptionalIsPresentOrEmptyExpressionCreator.TYPE.IS_EMPTY));
      case "isPresent" ->
          solver.applyCreator(new OptionalIsPresentOrEmptyExpressionCreator(optionalObject, retVal,
              OptionalIsPresentOrEmptyExpressionCreator.TYPE.IS_PRESENT));
      default -> false;
    };
  }

  /**
   * Processes one-argument Optional calls like {@code orElse(defaultValue)}.
   *
   * @param solver         Solver context
   * @param name           Method name
   * @param params         Extracted call parameters
   * @param retVal         Synthetic return value symbol
   * @param optionalObject Synthetic optional state symbol
   * @return {@code true} if a constraint was added
   */
  private static boolean handleOptionalOneArgCall(SolverContext solver, String name, List<MethodParameter> params,
                                                  Value retVal, Value optionalObject) {
    // The caller routes here only when params has exactly one element, so index 0 is always
    // present.
    Value arg1 = params.get(0).getParserStackValue().getValue();

    if (name == null) return false;

    return switch (name) {
      // orElse is the only one-argument Optional method modeled. Every other name returns false.
      case "orElse" ->
          solver.applyCreator(new OptionalOrElseExpressionCreator(optionalObject, arg1, retVal));

      default -> false;
    };
  }

  /**
   * Routes Optional static calls to the appropriate handler based on
   * argument count.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handleOptionalStaticCall(SolverContext solver, String name, List<MethodParameter> params,
                                          Value retVal) {
    // Only empty is taken with zero arguments and only of/ofNullable with one. Larger arities
    // return false.
    if (params.isEmpty()) {
      return handleOptionalEmptyCall(solver, name, retVal);
    } else if (params.size() == 1) {
      return handleOptionalOfCall(solver, name, params, retVal);
    }

    return false;
  }

  /**
   * Processes {@code Optional.empty()} static calls.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param retVal Synthetic return value symbol
   * @return {@code true} if the method was {@code empty}
   */
  private static boolean handleOptionalEmptyCall(SolverContext solver, String name, Value retVal) {
    // Unlike the instance path, name is dereferenced directly here and must not be null.
    if (name.equals("empty")) {
      return solver.applyCreator(new OptionalEmptyExpressionCreator(retVal));
    }

    return false;
  }

  /**
   * Processes {@code Optional.of(value)} and {@code Optional.ofNullable(value)} static calls.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if the method was {@code of} or {@code ofNullable}
   */
  private static boolean handleOptionalOfCall(SolverContext solver, String name, List<MethodParameter> params,
                                              Value retVal) {
    Value param = params.get(0).getParserStackValue().getValue();

    // of and ofNullable map to the same creator, which is not told which of the two was called.
    if (name.equals("of") || name.equals("ofNullable")) {
      return solver.applyCreator(new OptionalOfNullableExpressionCreator(param, retVal));
    }

    return false;
  }

  private OptionalExpressionHandler() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
