/*
 * Models numeric negation by building the operand as a real or an integer term, chosen by
 * isFloatingPoint, and linking its unary minus to resultValue through addResultPairToMap. create
 * has no preconditions of its own and always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

public class NegationExpressionCreator implements ExpressionCreator {

    private final Value value;
    /**
     * Selects real terms when true and integer terms when false; the negated term keeps the
     * operand's sort.
     */
    private final boolean isFloatingPoint;
    private final Value resultValue;

    public NegationExpressionCreator(Value value,boolean isFloatingPoint, Value resultValue) {
        this.value = value;
        this.isFloatingPoint = isFloatingPoint;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        final Context context = z3ContextManager.getContext();
        if (isFloatingPoint) {
            RealExpr realExpr = z3ContextManager.createRealExpr(value);
            z3ContextManager.addResultPairToMap(context.mkUnaryMinus(realExpr), resultValue);

        } else {
            IntExpr intExpr = z3ContextManager.createIntExpr(value);
            z3ContextManager.addResultPairToMap(context.mkUnaryMinus(intExpr), resultValue);
        }
        return true;
    }
}
