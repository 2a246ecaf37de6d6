/*
 * Handles static calls on the Collections utility class, where only a no-argument emptyList call
 * adds a constraint; any other name or count returns false.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.collections.EmptyListExpressionCreator;

import java.util.List;

public final class CollectionsStaticHandler {

    /**
     * Throws when called, so no instance can be built here.
     */
    private CollectionsStaticHandler() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Dispatches by argument count; only zero arguments reach a name check.
     */
    static boolean handleStaticCall(Z3Solver solver, String methodName, List<Parameter2> parameters, Value returnValue) {
        return switch (parameters.size()) {
            case 0 -> handleEmptyCall(solver, methodName, returnValue);
            default -> false;
        };
    }

    private static boolean handleEmptyCall(Z3Solver solver, String methodName, Value returnValue) {
        if (methodName.equals("emptyList")) {
            return solver.applyCreator(new EmptyListExpressionCreator(returnValue));
        }
        return false;
    }

}
