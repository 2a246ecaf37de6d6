/*
 * Models equality between two enum values, either as a solver constraint with an expected outcome
 * or as a result stored on the target. Concrete operands are compared directly; otherwise both are
 * encoded as ordinal integers of one enum class and compared with a Z3 equality. Operands whose
 * value types differ are treated as unequal.
 */
package ai.ixnevio.core.smt.z3.expression.creator.enums;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumEncoder;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;

import java.util.Objects;

import lombok.AllArgsConstructor;

/**
 * Creates an equals expression for enums
 */
@AllArgsConstructor
public class EnumEqualsExpressionCreator implements ExpressionCreator {

    private final Value left;
    private final Value right;
    private final Boolean expected;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        if (left == null) {
            return false;
        }

        // A missing or non-enum right operand is treated as not equal, so the target, when
        // present, gets false and the call still succeeds.
        if (right == null || right.getIxnevioType() != IxnevioType.ENUM) {
            if (target != null) {
                target.setContent(RegularContent.create(false));
            }
            return true;
        }

        // When an expected outcome is given, the equality is asserted as a constraint rather than
        // stored on the target. Mismatched types give a constant false expression.
        if (expected != null) {
            BoolExpr eq_expr = left.getValueType().equals(right.getValueType())
                    ? equalityConstraint(left, right, solver)
                    : solver.getContext().mkFalse();
            solver.addConstraint(left, right, eq_expr, expected);
            return true;
        }

        Expr expr;
        // From here the target is filled. Different types give false, and two concrete operands
        // are compared by their content values.
        if (!left.getValueType().equals(right.getValueType())) {
            target.setContent(RegularContent.create(false));
        } else if (left.isFilled() && right.isFilled()) {
            target.setContent(RegularContent.create(Objects.equals(left.getContentValue(), right.getContentValue())));
        } else {
            // At least one operand is unknown, so the target is bound to the symbolic ordinal
            // equality.
            expr = equalityConstraint(left, right, solver);
            solver.assignExpression(expr, target);
        }
        return true;
    }

    /**
     * Encodes both operands with the left operand's enum class. Every caller checks first that
     * both operands share that type.
     */
    private BoolExpr equalityConstraint(Value left, Value right, Z3Solver solver) {
        EnumEncoder encoder = solver.getEnumHelper();
        String enumClassName = left.getValueType();
        
        IntExpr left_value = encoder.getOrdinalExpr(enumClassName, left);
        IntExpr right_value = encoder.getOrdinalExpr(enumClassName, right);
        
        Context ctx = solver.getContext();

        BoolExpr expr = ctx.mkEq(left_value, right_value);

        return expr;
    }
}
