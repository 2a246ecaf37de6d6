/*
 * Asserts that the result equals the operand times the factor that converts radians to degrees,
 * over real expressions.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.RealExpr;

public class ToDegreesCreator implements ExpressionCreator {
    private final Value result;
    private final Value operand;

    public ToDegreesCreator(Value result, Value operand) {
        this.result = result;
        this.operand = operand;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        RealExpr resultExpr = z3Solver.getRealExpr(this.result);
        RealExpr operandExpr = z3Solver.getRealExpr(this.operand);

        ArithExpr result = z3Solver.getContext()
                .mkMul(operandExpr, z3Solver.getContext().mkReal(String.valueOf(180 / Math.PI)));
        z3Solver.addAssertion(z3Solver.getContext().mkEq(resultExpr, result));
        return true;
    }
}
