/*
 * Routes single-argument java.util.Arrays static calls to the solver. The argument's value and the
 * result value go to a stream creator or a list creator, and the solver applies it. Any other
 * arity or method name yields false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.arrays.ArrayStreamExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.arrays.ArrayValuesExpressionCreator;

import java.util.List;

/**
 * Translates {@code java.util.Arrays} static calls ({@code stream} and {@code asList}) into creators.
 */
public final class ArraysExpressions {

  /**
   * Only one-parameter calls are considered. A call with zero parameters, or two or more, returns
   * false without reaching the solver.
   */
  static boolean dispatchArraysCall(Z3Solver solver, String name, List<Parameter2> params, Value res) {
    return switch (params.size()) {
      case 1 -> arraysMethodCall(solver, name, params, res);
      default -> false;
    };
  }

  /** Arrays.stream(...) and Arrays.asList(...) with a single argument */
  private static boolean arraysMethodCall(Z3Solver solver, String name, List<Parameter2> params, Value res) {
    // The argument is read before the name check, so params must hold at least one entry; the
    // dispatcher's size check ensures this.
    Value arg1Val = params.get(0).getParserStackValue().getValue();
    if (name.equals("stream")) {
      return solver.applyCreator(new ArrayStreamExpressionCreator(arg1Val, res));
    } else if (name.equals("asList")) {
      return solver.applyCreator(new ArrayValuesExpressionCreator(arg1Val, res));
    }
    // Any other one-argument Arrays method, such as sort, is not handled here.
    return false;
  }

  private ArraysExpressions() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
