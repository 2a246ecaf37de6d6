package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.SolverContext;
import ai.ixnevio.core.smt.z3.expression.creator.stream.EmptyStreamExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamConcatExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamCountExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamOfExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.stream.StreamToCollectionExpressionCreator;

import java.util.List;

/**
 * Handler for {@link java.util.stream.Stream} method invocations.
 */
public final class StreamExpressionHandler {

  /**
   * Processes {@link java.util.stream.Stream} instance calls
   * and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param frame  Stack frame providing the stream instance value
   * @param name   Method name
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handleStreamInstanceCall(SolverContext solver, StackValue frame, String name, Value retVal) {
    // The receiver on the stack is the stream symbol read by both instance creators.
    Value stream = frame.getValue();
    // The literal-first comparison makes a null name return false instead of throwing.
    if ("count".equals(name)) {
      return solver.applyCreator(new StreamCountExpressionCreator(stream, retVal));
    } else if ("toList".equals(name)) {
      // toList is modeled as converting the stream into a collection value.
      return solver.applyCreator(new StreamToCollectionExpressionCreator(stream, retVal));
    }

    // All other instance methods, including intermediate operations, are left unmodeled.
    return false;
  }
  /**
   * Processes {@link java.util.stream.Stream} static calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handleStreamStaticCall(SolverContext solver, String name, List<MethodParameter> params,
                                        Value retVal) {
    // Static calls are split by arity: 0 for empty, 1 for of/ofNullable, 2 for concat. Any other
    // count returns false.
    return switch (params.size()) {
      case 0 -> handleStreamEmptyCall(solver, name, retVal);
      case 1 -> handleStreamOfCall(solver, name, params, retVal);
      case 2 -> handleStreamConcatCall(solver, name, params, retVal);
      default -> false;
    };
  }

  /**
   * Processes {@link java.util.stream.Stream} static empty calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  private static boolean handleStreamEmptyCall(SolverContext solver, String name, Value retVal) {
    // name is dereferenced directly here and must not be null.
    if (name.equals("empty")) {
      return solver.applyCreator(new EmptyStreamExpressionCreator(retVal));
    }
    return false;
  }

  /**
   * Processes {@link java.util.stream.Stream} static of calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  private static boolean handleStreamOfCall(SolverContext solver, String name, List<MethodParameter> params,
                                            Value retVal) {
    // The caller guarantees exactly one parameter here.
    Value param = params.get(0).getParserStackValue().getValue();

    // of and ofNullable share one creator and are modeled from the single argument value.
    if (name.equals("of") || name.equals("ofNullable")) {
      return solver.applyCreator(new StreamOfExpressionCreator(param, retVal));
    }

    return false;
  }

  /**
   * Processes {@link java.util.stream.Stream} static concat calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  private static boolean handleStreamConcatCall(SolverContext solver, String name, List<MethodParameter> params,
                                                Value retVal) {
    // Both operands are read before the name check. The caller guarantees exactly two parameters.
    Value param1 = params.get(0).getParserStackValue().getValue();
    Value param2 = params.get(1).getParserStackValue().getValue();

    if (name.equals("concat")) {
      return solver.applyCreator(new StreamConcatExpressionCreator(param1, param2, retVal));
    }

    return false;
  }

  private StreamExpressionHandler() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
