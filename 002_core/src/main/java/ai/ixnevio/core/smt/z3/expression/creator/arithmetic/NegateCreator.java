/*
 * Encodes Java negation as a Z3 unary minus on either the real or the integer view of the operand,
 * as chosen by the isReal flag given at construction, and binds the negated term to the result
 * value. For an integer operand x, the result is bound to -x.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;

public class NegateCreator implements ExpressionCreator {

    private final Value operand;
    private final boolean isReal;
    private final Value result;

    public NegateCreator(Value operand, boolean isReal, Value result) {
        this.operand = operand;
        this.isReal = isReal;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Context ctx = solver.getContext();
        if (isReal)
            solver.assignExpression(ctx.mkUnaryMinus(solver.getRealExpr(operand)), result);
        else
            solver.assignExpression(ctx.mkUnaryMinus(solver.getIntExpr(operand)), result);
        return true;
    }
}
