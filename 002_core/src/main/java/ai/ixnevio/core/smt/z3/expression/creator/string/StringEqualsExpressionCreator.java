/*
 * Models String.equals between two string Values. Known contents are compared in Java; otherwise
 * result is bound to a Z3 equality of both terms. When result then already holds true, content is
 * copied from the filled operand to the other.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

public class StringEqualsExpressionCreator implements ExpressionCreator {

    private final Value left;
    private final Value right;
    private final Value result;

    public StringEqualsExpressionCreator(Value left, Value right, Value result) {
        this.left = left;
        this.right = right;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if(left == null || right == null) {
            return false;
        }
        // Only a NULL-typed left short-circuits; a NULL-typed right still reaches the comparison.
        if (left.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        if(left.isFilled() && right.isFilled()) {
            String str1 = (String) left.getContentValue();
            String str2 = (String) right.getContentValue();
            // A null left gives false, and equals with a null right is also false.
            result.setContent(RegularContent.create(str1 != null && str1.equals(str2)));
        } else {
            Context context = solver.getContext();
            Expr stringExpr1 = solver.getStringExpr(left);
            Expr stringExpr2 = solver.getStringExpr(right);
            // A side with no string term fails the creation before result is bound.
            if(stringExpr1 == null || stringExpr2 == null) {
                return false;
            }

            solver.assignExpression(context.mkEq(stringExpr1, stringExpr2), result);
            updateOperands(solver);
        }
        return true;
    }

    private void updateOperands(Z3Solver solver) {
        // This runs only when at most one operand is filled, so on true the content moves from the
        // filled side to the unfilled one. With neither filled, nothing is copied, and a false
        // result copies nothing either.
        if(result.isFilled() && result.getContentValue() instanceof Boolean boolResult) {
            solver.assertBoolValue(result, boolResult);
            if(boolResult.equals(Boolean.TRUE)) {
                if(right.isFilled()) {
                    left.setContent(right.getContent());
                    left.valueUpdated();
                } else if(left.isFilled()) {
                    right.setContent(left.getContent());
                    right.valueUpdated();
                }
            }
        }
    }
}
