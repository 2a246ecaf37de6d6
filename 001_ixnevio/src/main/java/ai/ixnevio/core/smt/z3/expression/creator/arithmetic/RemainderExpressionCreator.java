package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;

/**
 * Models the remainder instruction. Floating-point operands are rebuilt from division because Z3
 * has no real remainder.
 */
public class RemainderExpressionCreator implements ExpressionCreator {

    private final boolean isFloatingPoint;
    private final Value value1;
    private final Value value2;
    private final Value resultValue;

    public RemainderExpressionCreator(boolean isFloatingPoint, Value value1, Value value2, Value resultValue) {
        this.isFloatingPoint = isFloatingPoint;
        this.value1 = value1;
        this.value2 = value2;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        final Context context = z3ContextManager.getContext();
        if (isFloatingPoint) {
            // Convert values to real expressions
            RealExpr realExpr1 = z3ContextManager.createRealExpr(value1);
            RealExpr realExpr2 = z3ContextManager.createRealExpr(value2);

            // Calculate quotient using division
            ArithExpr<RealSort> divExpr = context.mkDiv(realExpr1, realExpr2);

            // Z3's real-to-int conversion takes the floor, so negative quotients are negated around it
            // to truncate toward zero. For 7.5 and 2, the quotient is 3.75, it truncates to 3,
            // and 7.5 - 2*3 gives 1.5.
            IntExpr divIntExpr = (IntExpr) context.mkITE(context.mkGe(divExpr, context.mkReal(0)),
                    context.mkReal2Int(divExpr),
                    context.mkUnaryMinus(context.mkReal2Int(context.mkUnaryMinus(divExpr))));
            // Convert integer part of quotient to real
            RealExpr realExpr = context.mkInt2Real(divIntExpr);

            // Multiply divisor with quotient (integer part)
            ArithExpr<RealSort> mulExpr = context.mkMul(realExpr2, realExpr);

            // Subtract the product from the dividend to get the remainder
            ArithExpr<RealSort> remainderExpr = context.mkSub(realExpr1, mulExpr);
            z3ContextManager.addResultPairToMap(remainderExpr, resultValue);
        } else {
            IntExpr intExpr1 = z3ContextManager.createIntExpr(value1);
            IntExpr intExpr2 = z3ContextManager.createIntExpr(value2);
            IntExpr remExpr = (IntExpr) context.mkITE(context.mkGe(intExpr1, context.mkInt(0)),
                    context.mkMod(intExpr1, intExpr2),
                    context.mkUnaryMinus(context.mkMod(context.mkUnaryMinus(intExpr1), intExpr2)));
            z3ContextManager.addResultPairToMap(remExpr, resultValue);
        }
        return true;
    }
}
