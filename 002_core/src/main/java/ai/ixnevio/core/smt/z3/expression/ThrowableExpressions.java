/*
 * Recognises getMessage on a throwable receiver and has the solver apply a message creator over
 * the receiver's value and the result. Other names return false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.misc.ThrowableMessageExpressionCreator;

/**
 * Translates {@code java.lang.Throwable.getMessage()} calls into a creator linking the receiving
 * throwable's value with the result.
 */
public final class ThrowableExpressions {

  /** Throwable.getMessage() */
  static boolean matchGetMessageCall(Z3Solver solver, StackValue exceptionValue, String name, Value res) {
    // The receiver's value is read before matching, so exceptionValue must be non-null even for
    // names that will not match.
    Value exceptionVal = exceptionValue.getValue();
    if ("getMessage".equals(name)) {
      return solver.applyCreator(new ThrowableMessageExpressionCreator(exceptionVal, res));
    }
    // Any other Throwable method is left unhandled.
    return false;
  }

  private ThrowableExpressions() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
