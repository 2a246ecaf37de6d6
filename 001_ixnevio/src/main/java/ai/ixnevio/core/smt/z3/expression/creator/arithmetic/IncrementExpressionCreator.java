/*
 * Models an increment by a fixed int amount: the operand becomes an integer term, the constant
 * increment is added to it, and the sum is linked to resultValue through addResultPairToMap. For
 * an increment of 3 and operand x, the recorded term is x + 3. create always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;

public class IncrementExpressionCreator implements ExpressionCreator {

    private final Value value;
    private final Value resultValue;
    private final int increment;

    public IncrementExpressionCreator(Value value, Value resultValue, int increment) {
        this.value = value;
        this.resultValue = resultValue;
        this.increment = increment;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        final Context context = z3ContextManager.getContext();
        IntExpr intExpr = z3ContextManager.createIntExpr(value);
        IntExpr incrementExpr = context.mkInt(increment);
        ArithExpr<IntSort> incrementedExpr = context.mkAdd(intExpr, incrementExpr);
        z3ContextManager.addResultPairToMap(incrementedExpr, resultValue);
        return true;
    }
}
