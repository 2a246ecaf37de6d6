/*
 * Ties a string value's length to the given length value by assigning the solver's length of the
 * string's expression to it. A missing string makes create return false, while a string of NULL
 * type adds no constraint and still returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;

public class StringLengthCreator implements ExpressionCreator {

    private final Value value;
    private final Value length;

    public StringLengthCreator(Value value, Value length) {
        this.value = value;
        this.length = length;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (value == null) {
            return false;
        }
        if (value.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        Expr expr = z3Solver.getStringExpr(value);
        z3Solver.assignExpression(z3Solver.getContext().mkLength(expr), length);
        return true;
    }

}
