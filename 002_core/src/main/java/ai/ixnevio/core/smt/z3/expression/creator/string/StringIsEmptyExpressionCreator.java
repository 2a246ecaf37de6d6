/*
 * Models String.isEmpty by binding result to the Z3 condition that the string's length equals 0,
 * with a null operand failing and a NULL-typed one succeeding untouched.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

public class StringIsEmptyExpressionCreator implements ExpressionCreator {

    private final Value value;
    private final Value result;

    public StringIsEmptyExpressionCreator(Value value, Value result) {
        this.value = value;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if(value == null) {
            return false;
        }

        if(value.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        Expr stringExpr = solver.getStringExpr(value);
        Context context = solver.getContext();
        // For example, "" has length 0, so result is true, while "a" has length 1, so result is
        // false.
        solver.assignExpression(context.mkEq(context.mkLength(stringExpr), context.mkInt(0)), result);
        return true;
    }
}
