/*
 * Encodes result = operand + constant as a Z3 integer term and binds it to the result value
 * through the solver. No assertion is added, and create returns true every time. For constant 3
 * and operand x, the bound term is x + 3.
 */
package ai.ixnevio.core.smt.z3.expression.creator.arithmetic;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;

public class AddIntConstantCreator implements ExpressionCreator {

    private final Value operand;
    private final Value result;
    private final int constant;

    public AddIntConstantCreator(Value operand, Value result, int constant) {
        this.operand = operand;
        this.result = result;
        this.constant = constant;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        Context ctx = solver.getContext();
        IntExpr op1 = solver.getIntExpr(operand);
        IntNum intConst = ctx.mkInt(constant);
        solver.assignExpression(ctx.mkAdd(op1, intConst), result);
        return true;
    }
}
