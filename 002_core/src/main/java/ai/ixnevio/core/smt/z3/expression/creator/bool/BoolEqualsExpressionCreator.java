/*
 * Stores in resultValue whether two values are equal as booleans. Several cases give false at
 * once: a right side that is not BASIC, a NULL left side, or a right type other than
 * java.lang.Boolean. Two filled values are compared by their content. Otherwise the solver assigns
 * the result the equality of their boolean expressions. create always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.bool;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.BoolExpr;

public class BoolEqualsExpressionCreator implements ExpressionCreator {

    private final Value leftValue;
    private final Value rightValue;
    private final Value resultValue;

    public BoolEqualsExpressionCreator(Value leftValue, Value rightValue, Value resultValue) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
        this.resultValue = resultValue;
    }


    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // For example, a NULL left value gives false without touching the solver.
        if (rightValue.getIxnevioType() != IxnevioType.BASIC || leftValue.getIxnevioType() == IxnevioType.NULL) {
            resultValue.setContent(RegularContent.create(false));
            return true;
        }

        if (!rightValue.getValueType().equals("java.lang.Boolean")) {
            resultValue.setContent(RegularContent.create(false));
        } else if (this.leftValue.isFilled() && this.rightValue.isFilled()) {
            // Both sides are concrete here, so plain Java equality on their content decides the
            // result.
            boolean equals = this.leftValue.getContentValue().equals(this.rightValue.getContentValue());
            resultValue.setContent(RegularContent.create(equals));
        } else {
            // At least one side is unfilled, so the result is left to the solver as an equality of
            // the two boolean expressions.
            BoolExpr leftExpr = solver.getBoolExpr(this.leftValue);
            BoolExpr rightExpr = solver.getBoolExpr(this.rightValue);
            solver.assignExpression(solver.getContext().mkEq(leftExpr, rightExpr), this.resultValue);
        }
        return true;
    }
}
