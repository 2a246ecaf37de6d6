/*
 * Adds an equality constraint between two values after reconciling their Z3 sorts. A char compared
 * with an int is compared by code point, and a boolean compared with an int is mapped to 1 or 0.
 * The equality goes to addConstraintTryingFirst with the branch polarity. Integer boundary limits
 * are then added when both values are ints and at least one is known.
 */
package ai.ixnevio.core.smt.z3.expression.creator;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.character.CharExprManager;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberBoundaryExpressionCreator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Sort;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.tuple.ImmutablePair;

@AllArgsConstructor
public class EqualsExpressionCreator extends NumberBoundaryExpressionCreator {

    private final Value value1;
    private final Value value2;

    /**
     * Branch polarity that is passed to the manager together with the equality.
     */
    private final boolean booleanConstraint;

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // Runs before the expressions are built, so they reflect any adjustment made to the char
        // values.
        InstructionHandlerUtil.adjustCharValueIfNecessary(this.value1, this.value2);
        ImmutablePair<Expr<? extends Sort>, Expr<? extends Sort>> exprForValues = z3ContextManager.createExpressionForValues(this.value1, this.value2);
        Expr<? extends Sort> expression1 = exprForValues.getLeft();
        Expr<? extends Sort> expression2 = exprForValues.getRight();

        final CharExprManager charExprManager = z3ContextManager.getCharExprManager();
        final Context context = z3ContextManager.getContext();
        final boolean expression2IsIntExpr = expression2 instanceof IntExpr;
        // At most one conversion applies, tried in order: char against int, int against char,
        // boolean against int, int against boolean. For example, true compared with 1 becomes
        // ite(true, 1, 0) = 1. Other pairings, such as two ints or two chars, reach mkEq
        // unchanged.
        if (charExprManager.isCharSort(expression1) && expression2IsIntExpr) {
            expression1 = context.charToInt((Expr<CharSort>) expression1);
        } else {
            final boolean expression1IsIntExpr = expression1 instanceof IntExpr;
            if (expression1IsIntExpr && charExprManager.isCharSort(expression2)) {
                expression2 = context.charToInt((Expr<CharSort>) expression2);
            } else if (expression1 instanceof BoolExpr boolExpr && expression2IsIntExpr) {
                expression1 = context.mkITE(boolExpr, context.mkInt(1), context.mkInt(0));
            } else if (expression1IsIntExpr && expression2 instanceof BoolExpr boolExpr) {
                expression2 = context.mkITE(boolExpr, context.mkInt(1), context.mkInt(0));
            }
        }
        z3ContextManager.addConstraintTryingFirst(this.value1, this.value2, context.mkEq(expression1, expression2), this.booleanConstraint);
        // Receives the expressions after conversion, so the boundary step sees the same terms as
        // the equality.
        this.addIntegerConstraintLimits(z3ContextManager, this.value1, this.value2, expression1, expression2);
        return true;
    }

    private void addIntegerConstraintLimits(final Z3ContextManager z3ContextManager, final Value value1, final Value value2, Expr<? extends Sort> expression1, Expr<? extends Sort> expression2) {
        // Limits apply only when both values have int type and at least one is filled, and only
        // when both expressions are IntExpr.
        if (TypeUtil.isInt(value1.getValueType()) && TypeUtil.isInt(value2.getValueType()) && (value1.isFilled() || value2.isFilled())) {
            if (expression1 instanceof IntExpr intExpr1 && expression2 instanceof IntExpr intExpr2) {
                addBoundaryConstraintLimits(z3ContextManager, value1, value2, intExpr1, intExpr2);
            }
        }
    }
}
