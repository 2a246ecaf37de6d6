/*
 * Encodes the Java remainder operator for the solver. Integer operands use Z3's built-in
 * remainder. Real operands have no such operator, so the remainder is rebuilt as op1 minus op2
 * times the integer part of their quotient, converted back to real before the multiplication.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

public class RemainderCreator implements ExpressionCreator {

    private final boolean isReal;
    private final Value leftOperand;
    private final Value rightOperand;
    private final Value result;

    public RemainderCreator(boolean isReal, Value leftOperand, Value rightOperand, Value result) {
        this.isReal = isReal;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Context ctx = solver.getContext();
        if (isReal) {
            RealExpr op1 = solver.getRealExpr(leftOperand);
            RealExpr op2 = solver.getRealExpr(rightOperand);
            // Real-to-int conversion rounds down. For 7.5 and 2, the quotient 3.75 becomes 3, and
            // 7.5 - 2*3 gives 1.5.
            RealExpr intExpr = ctx.mkInt2Real(ctx.mkReal2Int(ctx.mkDiv(op1, op2)));
            ArithExpr mul = ctx.mkMul(op2, intExpr);
            solver.assignExpression(ctx.mkSub(op1, mul), result);
        } else {
            IntExpr op1 = solver.getIntExpr(leftOperand);
            IntExpr op2 = solver.getIntExpr(rightOperand);
            solver.assignExpression(ctx.mkRem(op1, op2), result);
        }
        return true;
    }
}
