/*
 * Models String.contains for left and right Values: known contents give the boolean directly in
 * result, otherwise result is bound to a Z3 contains term over both string terms.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;

public class StringContainsExpressionCreator implements ExpressionCreator {

    private final Value left;
    private final Value right;
    private final Value result;

    public StringContainsExpressionCreator(Value left, Value right, Value result) {
        this.left = left;
        this.right = right;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // A missing operand fails the creation; a NULL-typed operand on either side succeeds
        // without touching result.
        if(left == null || right == null) {
            return false;
        }

        if(left.getIxnevioType() == IxnevioType.NULL || right.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        // Concrete path: a null content on either side yields false, and "abc" with "bc" yields
        // true.
        if(left.isFilled() && right.isFilled()) {
            String str1 = (String) left.getContentValue();
            String str2 = (String) right.getContentValue();
            result.setContent(RegularContent.create(str1 != null && str2 != null && str1.contains(str2)));
        } else {
            Expr stringExpr = solver.getStringExpr(left);
            Expr substringExpr = solver.getStringExpr(right);
            Expr contains = solver.getContext().mkContains(stringExpr, substringExpr);
            // right must be contained in left for the result to be true!
            solver.assignExpression(contains, result);
        }
        return true;
    }

}
