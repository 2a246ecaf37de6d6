/*
 * Maps calls on a boxed Boolean receiver to solver creators. The receiver's stack value supplies
 * the owner value, and the parameter count picks which single name can match. The name then
 * confirms the match before a creator over owner, optional argument and result is applied.
 * Unmatched calls return false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.bool.BoolEqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.bool.BoolLinkExpressionCreator;

import java.util.List;

/**
 * Translates {@code java.lang.Boolean} instance method calls on tracked booleans — converts back to
 * the primitive value and compares two booleans for equality.
 */
public final class BooleanExpressions {

  /** Booleans: booleanValue() and equals(...) */
  static boolean dispatchBooleanCall(Z3Solver solver, StackValue methodOwnerSV, String name, List<Parameter2> params,
      Value res) {
    // The owner value is resolved once and shared by both branches. Arity alone selects the
    // branch, so toString() with zero parameters reaches booleanValueCall and ends in false there.
    Value methodOwnerVal = methodOwnerSV.getValue();
    return switch (params.size()) {
      case 0 -> booleanValueCall(solver, name, res, methodOwnerVal);
      case 1 -> equalsCall(solver, name, params, res, methodOwnerVal);
      default -> false;
    };
  }

  /**
   * Hands the owner and result values to a link creator, and returns the solver's applyCreator
   * outcome unchanged.
   */
  private static boolean booleanValueCall(Z3Solver solver, String name, Value res, Value methodOwnerVal) {
    if (name.equals("booleanValue")) {
      return solver.applyCreator(new BoolLinkExpressionCreator(methodOwnerVal, res));
    }
    return false;
  }

  private static boolean equalsCall(Z3Solver solver, String name, List<Parameter2> params, Value res,
      Value methodOwnerVal) {
    // The compared value is fetched before the name check, relying on the caller's one-parameter
    // guarantee. For equals, the creator receives owner, compared value and result in that order.
    Value comparedWithVal = params.get(0).getParserStackValue().getValue();
    if (name.equals("equals")) {
      return solver.applyCreator(new BoolEqualsExpressionCreator(methodOwnerVal, comparedWithVal, res));
    }
    return false;
  }

  private BooleanExpressions() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
