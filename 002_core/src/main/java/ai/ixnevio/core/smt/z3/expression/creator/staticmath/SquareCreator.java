/*
 * Relates a result to the square of an operand over reals, and adds a second assertion that keeps
 * the operand non-negative.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.RealExpr;

public class SquareCreator implements ExpressionCreator {
    private final Value result;
    private final Value operand;

    public SquareCreator(Value result, Value operand) {
        this.result = result;
        this.operand = operand;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        RealExpr resultExpr = z3Solver.getRealExpr(this.result);
        RealExpr operandExpr = z3Solver.getRealExpr(this.operand);

        ArithExpr squareExpr = z3Solver.getContext().mkMul(operandExpr, operandExpr);
        z3Solver.addAssertion(z3Solver.getContext().mkEq(resultExpr, squareExpr));
        // With this bound a result of 9 admits operand 3 only, never -3. A negative result has no
        // solution at all, since the product cannot be negative.
        z3Solver.addAssertion(z3Solver.getContext().mkGe(operandExpr, z3Solver.getContext().mkReal(0)));
        return true;
    }
}
