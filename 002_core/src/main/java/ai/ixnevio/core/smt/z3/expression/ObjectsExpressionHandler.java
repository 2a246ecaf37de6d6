package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.SolverContext;
import ai.ixnevio.core.smt.z3.expression.creator.objects.NullCheckExpressionCreator;

import java.util.List;

/**
 * Handler for {@link java.util.Objects} method invocations.
 */
public final class ObjectsExpressionHandler {

  /**
   * Processes {@code Objects.requireNonNull}, {@code Objects.isNull} and
   * {@code Objects.nonNull} calls and records the resulting constraint or content.
   *
   * @param solver Solver context
   * @param name   Static method name matched by the caller
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added, otherwise {@code false}
   */
  static boolean handleObjectsCall(SolverContext solver, String name, List<MethodParameter> params, Value retVal) {
    // A missing first parameter becomes a null argument. isNull and nonNull treat that the same as
    // a value typed NULL.
    Value arg = params.isEmpty() ? null : params.get(0).getParserStackValue().getValue();
    switch (name) {
      case "requireNonNull" -> {
        // requireNonNull is the only case that adds a solver constraint. Its result is whatever
        // the creator reports.
        return solver.applyCreator(new NullCheckExpressionCreator(arg, retVal));
      }
      case "isNull" -> {
        // isNull and nonNull are answered directly by setting the return content, so they always
        // report true.
        retVal.setContent(RegularContent.create(arg == null || arg.getIxnevioType() == IxnevioType.NULL));
        return true;
      }
      case "nonNull" -> {
        retVal.setContent(RegularContent.create(arg != null && arg.getIxnevioType() != IxnevioType.NULL));
        return true;
      }
    }
    // Other Objects methods are left unmodeled.
    return false;
  }

  private ObjectsExpressionHandler() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
