package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.smt.z3.SolverContext;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringBuilderAppendExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.string.StringBuilderToStringExpressionCreator;

import java.util.List;

/**
 * Handler for {@link java.lang.StringBuilder} method invocations.
 */
public final class StringBuilderExpressionHandler {

  /**
   * Processes {@link java.lang.StringBuilder} calls and returns whether the
   * call was understood. If it was, the necessary constraints will have been
   * created.
   *
   * @param solver Solver context
   * @param frame  Stack frame providing the builder instance value
   * @param name   Method name
   * @param params Extracted call parameters
   * @param retVal Synthetic return value symbol
   * @return {@code true} if a constraint was added
   */
  static boolean handleStringBuilderCall(SolverContext solver, StackValue frame, String name,
                                         List<MethodParameter> params, Value retVal) {
    // The receiver on the stack is the builder symbol that both creators read.
    Value builder = frame.getValue();
    // Every argument value is extracted up front. The resulting list is unmodifiable.
    List<Value> values = params.stream()
        .map(param -> param.getParserStackValue().getValue())
        .toList();

    // Arity is checked together with the name. Only single-argument append is modeled, whatever
    // the argument's type, and longer append overloads return false.
    if ("append".equals(name) && values.size() == 1) {
      return solver.applyCreator(
          new StringBuilderAppendExpressionCreator(builder, values.get(0), retVal));
    } else if ("toString".equals(name) && values.isEmpty()) {
      return solver.applyCreator(new StringBuilderToStringExpressionCreator(builder, retVal));
    }

    // All other StringBuilder methods, such as insert or length, are left unmodeled.
    return false;
  }

  private StringBuilderExpressionHandler() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
