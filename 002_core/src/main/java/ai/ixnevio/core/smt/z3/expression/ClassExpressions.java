/*
 * Handles two kinds of Class calls for the solver. Name queries on a Class receiver are chosen
 * purely by method name into one of three Property constants. The one-argument static forName
 * passes its argument and result to a name creator. Each match applies one creator and returns the
 * solver's outcome; anything else returns false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.nativeclass.ClassNameExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.nativeclass.ClassPropertyExpressionCreator;

import java.util.List;

/**
 * Translates calls on {@code java.lang.Class} into creators — the name properties of a class
 * value, and {@code Class.forName}.
 */
public final class ClassExpressions {

  /** Class.getSimpleName/getName/getCanonicalName */
  static boolean dispatchClassPropertyCall(Z3Solver solver, StackValue methodOwnerSV, String name, Value res) {
    // Every property creator receives the receiver's value; only the Property constant differs
    // between the three cases.
    Value methodOwnerVal = methodOwnerSV.getValue();
    return switch (name) {
      case "getSimpleName" -> solver
          .applyCreator(new ClassPropertyExpressionCreator(ClassPropertyExpressionCreator.Property.SIMPLE_NAME,
              methodOwnerVal, res));
      case "getName" ->
        solver.applyCreator(new ClassPropertyExpressionCreator(ClassPropertyExpressionCreator.Property.NAME,
            methodOwnerVal, res));
      case "getCanonicalName" -> solver
          .applyCreator(new ClassPropertyExpressionCreator(ClassPropertyExpressionCreator.Property.CANONICAL_NAME,
              methodOwnerVal, res));
      // Other names, for instance getPackageName, fall through to false without touching the
      // solver.
      default -> false;
    };
  }

  /**
   * Only the one-parameter form is recognised, so the three-argument forName overload returns
   * false here.
   */
  static boolean dispatchForNameCall(Z3Solver solver, String name, List<Parameter2> params, Value res) {
    return switch (params.size()) {
      case 1 -> forNameCall(solver, params, name, res);
      default -> false;
    };
  }

  private static boolean forNameCall(Z3Solver solver, List<Parameter2> params, String name, Value res) {
    // The argument is read before the name check; the dispatcher's size check ensures index 0
    // exists.
    Value argVal = params.get(0).getParserStackValue().getValue();
    if ("forName".equals(name)) { // Class.forName(...)
      return solver.applyCreator(new ClassNameExpressionCreator(argVal, res));
    }
    return false;
  }

  private ClassExpressions() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
