/*
 * Turns a binary arithmetic instruction into a Z3 term. create asks the solver for a pair of
 * arithmetic expressions for the two operands. applyArithmetic then builds the term for the
 * operation type and binds it to the result value. Division also adds an assertion, so only models
 * with a non-zero divisor are kept.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.ArithmeticInstruction;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ArithmeticExpressionCreator implements ExpressionCreator {

    private final ArithmeticInstruction.Type operationType;
    private final Value leftOperand;
    private final Value rightOperand;
    private final Value result;

    public ArithmeticExpressionCreator(ArithmeticInstruction.Type operationType,
                                       Value leftOperand, Value rightOperand, Value result) {
        this.operationType = operationType;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>> pair = solver.getArithExpressionPair(leftOperand, rightOperand);
        applyArithmetic(solver, operationType, result, pair.getKey(), pair.getValue());
        return true;
    }

    private void applyArithmetic(Z3Solver solver, ArithmeticInstruction.Type operationType, Value result, Expr<? extends ArithSort> left, Expr<? extends ArithSort> right) {
        Context ctx = solver.getContext();
        // Stays null for any operation type without a case here; nothing is then bound to the
        // result, although create still returns true.
        ArithExpr expr = null;
        switch (operationType) {
            case ADD:
                expr = ctx.mkAdd(left, right);
                break;
            case SUBTRACT:
                expr = ctx.mkSub(left, right);
                break;
            case MULTIPLY:
                expr = ctx.mkMul(left, right);
                break;
            case DIVIDE:
                expr = ctx.mkDiv(left, right);
                // The zero literal is chosen by the divisor's sort, integer or real, so the
                // equality compares like sorts. A divisor of any other kind gets no assertion.
                if (right instanceof IntExpr)
                    solver.addAssertion(ctx.mkNot(ctx.mkEq(right, (Expr) ctx.mkInt(0))));
                else if (right instanceof RealExpr)
                    solver.addAssertion(ctx.mkNot(ctx.mkEq(right, (Expr) ctx.mkReal(0))));
                break;
        }

        if (expr != null)
            solver.assignExpression(expr, result);
    }
}
