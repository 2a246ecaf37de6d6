package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import java.util.Random;

/**
 * From a model result y, the input is atan(y) plus an integer multiple of π.
 */
public class ArcTanCreator extends RealFunctionCreator {
    private final Random random = new Random();

    /**
     * @param inputValue  fist input
     * @param resultValue result
     */
    public ArcTanCreator(final Value inputValue, final Value resultValue) {
        super(inputValue, resultValue);
    }

    @Override
    double evaluate(final double value) {
        return Math.tan(value);
    }

    @Override
    void addConstraintsForValue(final Z3Solver z3Solver,
                                final RealExpr inputExpr,
                                final RealExpr resultExpr,
                                final double valueReturned) {
        // atan is defined for every double, so unlike the sine case the result gets no range
        // constraint. Example: y = 1 gives π/4 + πk.
        final double arcTan = Math.atan(valueReturned);
        final Context context = z3Solver.getContext();
        final IntExpr varName = context.mkIntConst("multiplier" + this.random.nextInt());
        z3Solver.addAssertion(
            context.mkEq(inputExpr, (Expr) context.mkAdd(context.mkReal(String.valueOf(arcTan)),
                context.mkMul(varName, context.mkReal(String.valueOf(Math.PI))))));
        z3Solver.assertRealApprox(valueReturned, resultExpr);

    }
}
