/*
 * Produces the three-way comparison result (-1, 0 or 1) of two numeric values, computed directly
 * when both operands hold content and otherwise assigned as a Z3 if-then-else term. On the
 * symbolic path create calls initBounds before constrainUnfilled, because addRangeConstraint reads
 * the cached bound constants and assumes they are set. Those constants are built once per instance
 * from the context of the first solver that reaches the symbolic path, and later calls reuse them.
 */
package ai.ixnevio.core.smt.z3.expression.creator.numbers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;

public class NumberCompareCreator implements ExpressionCreator {
    private final Value leftValue;
    private final Value rightValue;
    private final Value resultValue;

    /**
     * Z3 integer constants for zero and the int, long and short limits; they stay null until
     * initBounds runs and are shared by every addRangeConstraint call.
     */
    private IntExpr zeroExpr;
    private IntExpr intMaxExpr;
    private IntExpr intMinExpr;
    private IntExpr longMaxExpr;
    private IntExpr longMinExpr;
    private IntExpr shortMaxExpr;
    private IntExpr shortMinExpr;

    public NumberCompareCreator(Value leftValue, Value rightValue, Value resultValue) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // Concrete path: both contents are cast to Number, so filled operands must hold numeric
        // content here.
        if (leftValue.isFilled() && rightValue.isFilled()) {
            final Number left = (Number) leftValue.getContentValue();
            final Number right = (Number) rightValue.getContentValue();
            // Integral operands are compared as longs and others as doubles, so the boxed types
            // may differ: Integer 3 and Long 3 give 0.
            if (isIntegral(left) && isIntegral(right)) {
                // Long.compare only promises a negative, zero or positive value; signum maps it
                // onto exactly -1, 0 or 1, e.g. 5 vs 9 gives -1.
                resultValue.setContent(RegularContent.create(Integer.signum(Long.compare(left.longValue(), right.longValue()))));
            } else if (left.doubleValue() == right.doubleValue()) {
                resultValue.setContent(RegularContent.create(0));
            } else if (left.doubleValue() > right.doubleValue()) {
                resultValue.setContent(RegularContent.create(1));
            } else {
                resultValue.setContent(RegularContent.create(-1));
            }
        } else {
            // Symbolic path: at least one operand has no content, so the result becomes a term
            // over both operands.
            final Context context = solver.getContext();
            // Must run before constrainUnfilled; otherwise the range assertions would be built
            // from null bound constants.
            initBounds(context);

            final Expr leftExpr = solver.getArithExpr(leftValue);
            final Expr rightExpr = solver.getArithExpr(rightValue);
            IntNum one = context.mkInt(1);
            IntNum minusOne = context.mkInt(-1);
            IntNum zero = context.mkInt(0);
            // result = left > right ? 1 : (left < right ? -1 : 0)
            solver.assignExpression(context.mkITE(context.mkGt(leftExpr, rightExpr), one, context.mkITE(context.mkLt(leftExpr, rightExpr), minusOne, zero)), resultValue);
            // Exactly one operand is unfilled here, so its term is limited to the range of its
            // declared types.
            constrainUnfilled(solver, leftValue, rightValue, leftExpr, rightExpr);
        }

        // Both paths report success; no input makes this creator return false.
        return true;
    }

    /**
     * Only the four boxed integral types count; any other Number subclass is compared through
     * doubleValue.
     */
    private static boolean isIntegral(Number number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
    }

    // Lazily creates the numeric bound constants once per creator
    private void initBounds(Context context) {
        // intMaxExpr is the marker for the whole set: all seven constants are assigned together,
        // so one null check covers them.
        if (intMaxExpr != null) {
            return;
        }

        zeroExpr = context.mkInt(0);
        intMaxExpr = context.mkInt(Integer.MAX_VALUE);
        intMinExpr = context.mkInt(Integer.MIN_VALUE);
        longMaxExpr = context.mkInt(Long.MAX_VALUE);
        longMinExpr = context.mkInt(Long.MIN_VALUE);
        shortMaxExpr = context.mkInt(Short.MAX_VALUE);
        shortMinExpr = context.mkInt(Short.MIN_VALUE);
    }

    // Restricts the unfilled operand to the range of its declared type when the other operand is known
    private void constrainUnfilled(Z3Solver solver, Value leftValue, Value rightValue, Expr<? extends ArithSort> leftExpr, Expr<? extends ArithSort> rightExpr) {
        // With both operands unfilled neither has a known partner, so no range is added; create
        // never reaches this method with both filled.
        if (!leftValue.isFilled() && !rightValue.isFilled()) {
            return;
        }

        // Defaults to the left side and switches to the right only when the right one is unfilled.
        Value unknownValue = leftValue;
        Expr<? extends ArithSort> expr = leftExpr;
        if (!rightValue.isFilled()) {
            unknownValue = rightValue;
            expr = rightExpr;
        }

        // Both the declared type and, when present, the original type add their own assertion, so
        // the narrower range wins: a long value whose original type is int is held to the int
        // range.
        addRangeConstraint(solver, unknownValue.getValueType(), expr);
        if (unknownValue.getOriginalValueType() != null) {
            addRangeConstraint(solver, unknownValue.getOriginalValueType(), expr);
        }
    }

    /**
     * The range is split into a non-negative part and a non-positive part, which together equal
     * min <= expr <= max, e.g. int gives -2147483648..2147483647; types other than int, long and
     * short add no assertion.
     */
    private void addRangeConstraint(Z3Solver solver, String valueType, Expr<? extends ArithSort> expr) {
        final Context context = solver.getContext();
        if (TypeUtil.isInt(valueType)) {
            solver.addAssertion(context.mkOr(
                    context.mkAnd(
                            context.mkLe(expr, intMaxExpr),
                            context.mkGe(expr, zeroExpr)
                    ),
                    context.mkAnd(
                            context.mkGe(expr, intMinExpr),
                            context.mkLe(expr, zeroExpr)
                    )));
        } else if (TypeUtil.isLong(valueType)) {
            solver.addAssertion(context.mkOr(
                    context.mkAnd(
                            context.mkLe(expr, longMaxExpr),
                            context.mkGe(expr, zeroExpr)
                    ),
                    context.mkAnd(
                            context.mkGe(expr, longMinExpr),
                            context.mkLe(expr, zeroExpr)
                    )));
        } else if (TypeUtil.isShort(valueType)) {
            solver.addAssertion(context.mkOr(
                    context.mkAnd(
                            context.mkLe(expr, shortMaxExpr),
                            context.mkGe(expr, zeroExpr)
                    ),
                    context.mkAnd(
                            context.mkGe(expr, shortMinExpr),
                            context.mkLe(expr, zeroExpr)
                    )));
        }
    }
}
