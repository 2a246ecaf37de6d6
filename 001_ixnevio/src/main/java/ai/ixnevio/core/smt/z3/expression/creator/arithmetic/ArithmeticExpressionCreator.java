/*
 * Models a binary arithmetic instruction as a Z3 term and links that term to the instruction's
 * result value. create asks the context manager for number expressions for both operands and
 * returns false if the pair or either side is missing. Otherwise it hands them to
 * addArithmeticExpr, which picks the operation by type, adds a nonzero-divisor constraint for
 * division, and records the term against resultValue through addResultPairToMap.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.ArithmeticInstruction;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ArithmeticExpressionCreator implements ExpressionCreator {

    private final ArithmeticInstruction.Type type;
    private final Value value1;
    private final Value value2;
    private final Value resultValue;

    public ArithmeticExpressionCreator(ArithmeticInstruction.Type type, Value value1, Value value2, Value resultValue) {
        this.type = type;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>> exprForValues = z3ContextManager.createNumberExpressionForValues(value1, value2);
        if (exprForValues == null || exprForValues.getKey() == null || exprForValues.getValue() == null) {
            return false;
        }
        addArithmeticExpr(z3ContextManager, type, resultValue, exprForValues.getKey(), exprForValues.getValue());
        return true;
    }

    private void addArithmeticExpr(Z3ContextManager z3ContextManager, ArithmeticInstruction.Type type, Value resultValue, Expr<? extends ArithSort> expr1, Expr<? extends ArithSort> expr2) {
        final Context context = z3ContextManager.getContext();
        // Stays null when type matches none of the four cases; then nothing is recorded for
        // resultValue, though create still returns true.
        ArithExpr<ArithSort> arithmeticExpr = null;
        switch (type) {
            case ADD -> arithmeticExpr = context.mkAdd(expr1, expr2);
            case SUBTRACT -> arithmeticExpr = context.mkSub(expr1, expr2);
            case MULTIPLY -> arithmeticExpr = context.mkMul(expr1, expr2);
            case DIVIDE -> {
                // For -7 and 2, plain Euclidean division gives -4. The negative-dividend branch
                // computes -(7 div 2) = -3, which is the truncated result.
                if (expr1 instanceof IntExpr && expr2 instanceof IntExpr) {
                    // Z3 integer division is Euclidean, so a negative dividend is divided by its
                    // magnitude and negated, which truncates toward zero like the modeled instruction.
                    arithmeticExpr = (ArithExpr<ArithSort>) context.mkITE(context.mkGe(expr1, context.mkInt(0)),
                            context.mkDiv(expr1, expr2),
                            context.mkUnaryMinus(context.mkDiv(context.mkUnaryMinus(expr1), expr2)));
                } else {
                    // Reached for real operands and for mixed pairs where only one side is an
                    // integer term.
                    arithmeticExpr = context.mkDiv(expr1, expr2);
                }
                // Rules out models with a zero divisor. A divisor that is neither an IntExpr nor a
                // RealExpr gets no such constraint.
                if (expr2 instanceof IntExpr) {
                    z3ContextManager.addConstraint(context.mkNot(context.mkEq(expr2, context.mkInt(0))));
                } else if (expr2 instanceof RealExpr) {
                    z3ContextManager.addConstraint(context.mkNot(context.mkEq(expr2, context.mkReal(0))));
                }
            }
        }
        if (arithmeticExpr != null){
            z3ContextManager.addResultPairToMap(arithmeticExpr, resultValue);
        }
    }
}
