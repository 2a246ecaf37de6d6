/*
 * Adds one solver assertion tying the result to the absolute value of the operand, built as an
 * if-then-else over arithmetic expressions.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

public class AbsCreator implements ExpressionCreator {
    private final Value operand;
    private final Value result;

    public AbsCreator(Value operand, Value result) {
        this.operand = operand;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        Expr operandExpr = z3Solver.getArithExpr(operand);
        Expr resultExpr = z3Solver.getArithExpr(result);

        Context ctx = z3Solver.getContext();
        Expr oppositeNumber = ctx.mkMul(operandExpr, ctx.mkInt(-1));
        // For operand -4 the test -4 >= 0 fails, so the result is bound to -4 * -1 = 4. Zero takes
        // the first branch.
        z3Solver.addAssertion(ctx.mkEq(resultExpr, ctx.mkITE(ctx.mkGe(operandExpr, ctx.mkInt(0)), operandExpr, oppositeNumber)));
        return true;
    }
}
