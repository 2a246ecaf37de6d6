/*
 * Asserts that the result equals the operand multiplied by itself three times, with both taken as
 * real expressions, so the solver can work the relation in either direction.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.RealExpr;

public class CubeCreator implements ExpressionCreator {
    private final Value result;
    private final Value operand;

    public CubeCreator(Value result, Value operand) {
        this.result = result;
        this.operand = operand;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        RealExpr resultExpr = z3Solver.getRealExpr(this.result);
        RealExpr operandExpr = z3Solver.getRealExpr(this.operand);

        // The sign is kept: operand -2 gives -8, and a result of 27 leaves operand 3 as its only
        // real solution.
        ArithExpr cubeExpr = z3Solver.getContext().mkMul(operandExpr, operandExpr, operandExpr);
        z3Solver.addAssertion(z3Solver.getContext().mkEq(resultExpr, cubeExpr));
        return true;
    }
}
