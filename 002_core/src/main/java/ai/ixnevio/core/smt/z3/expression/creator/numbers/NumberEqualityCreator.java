/*
 * Makes a target number equal to an operand. A filled operand has its content converted to the
 * target's declared type and stored, while an unfilled one is linked by a Z3 equality between its
 * term and a term created for the target. Every path returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Expr;

public class NumberEqualityCreator implements ExpressionCreator {
    private final Value operand;
    private final Value target;

    public NumberEqualityCreator(Value operand, Value target) {
        this.operand = operand;
        this.target = target;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (operand.isFilled()) {
            // A filled null operand leaves the target untouched and still counts as success.
            if (operand.getIxnevioType() == IxnevioType.NULL) {
                return true;
            }

            // Conversion follows the target's type, not the operand's, so an int operand stored
            // into a long target becomes a long.
            final Number number = ExpressionCreatorUtil.convertContentToType(target.getValueType(), operand);
            target.setContent(RegularContent.create(number));
        } else {
            final Expr operandExpr = solver.getArithExpr(operand);
            Expr targetExpr = solver.createArithExpr(target);
            solver.addAssertion(solver.getContext().mkEq(operandExpr, targetExpr));
        }
        return true;
    }
}
