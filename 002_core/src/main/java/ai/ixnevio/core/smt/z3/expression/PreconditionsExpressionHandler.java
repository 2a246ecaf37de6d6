package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.SolverContext;
import ai.ixnevio.core.smt.z3.expression.creator.preconditions.ThrowOnFalseCreator;

import java.util.List;

/**
 * Handler for {@link com.google.common.base.Preconditions} method invocations.
 */
public final class PreconditionsExpressionHandler {

  /**
   * Processes {@link com.google.common.base.Preconditions} calls and returns whether
   * the call was understood. If it was, the necessary constraints
   * will have been created.
   *
   * @param solver Solver context
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handlePreconditionsCall(SolverContext solver, String name, List<MethodParameter> params,
                                         Value retVal) {
    // A missing first argument is passed to the creator as null.
    Value arg0 = params.isEmpty() ? null : params.get(0).getParserStackValue().getValue();

    // checkState is the only Preconditions method modeled. Every other name returns false. name
    // must not be null.
    if (name.equals("checkState")) {
      return solver.applyCreator(new ThrowOnFalseCreator(arg0, retVal));
    }

    return false;
  }

  private PreconditionsExpressionHandler() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
