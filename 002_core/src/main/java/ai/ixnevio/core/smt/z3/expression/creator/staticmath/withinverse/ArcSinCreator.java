/*
 * Constrains one real input and a result so that the result behaves as sin(input). Concrete
 * evaluation uses Math.sin, the result is bounded to [-1, 1], and a model result y maps back to
 * the input asin(y) plus an integer multiple of 2π.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import java.util.Random;

public class ArcSinCreator extends RealFunctionCreator {
    private final Random random = new Random();

    /**
     * @param inputValue  fist input
     * @param resultValue result
     */
    public ArcSinCreator(final Value inputValue, final Value resultValue) {
        super(inputValue, resultValue);
    }

    @Override
    protected void addConstraints(final Z3Solver z3Solver,
                                  final RealExpr inputExpr,
                                  final RealExpr resultExpr) {
        final Context context = z3Solver.getContext();
        // Both bounds are asserted on each call and match sine's range, so the solver cannot pick
        // a result outside it.
        z3Solver.addAssertion(context.mkLe(resultExpr, context.mkInt(1)));
        z3Solver.addAssertion(context.mkGe(resultExpr, context.mkInt(-1)));
    }

    @Override
    double evaluate(final double value) {
        return Math.sin(value);
    }

    @Override
    void addConstraintsForValue(final Z3Solver z3Solver,
                                final RealExpr inputExpr,
                                final RealExpr resultExpr,
                                final double valueReturned) {
        final double arcSine = Math.asin(valueReturned);
        final Context context = z3Solver.getContext();
        // A fresh integer constant with a random suffix lets the solver choose the period; for
        // example, y = 0.5 gives input = 0.5236 + 6.2832·k.
        final IntExpr varName = context.mkIntConst("multiplier" + this.random.nextInt());
        z3Solver.addAssertion(
            context.mkEq(inputExpr, (Expr) context.mkAdd(context.mkReal(String.valueOf(arcSine)),
                context.mkMul(varName, context.mkReal(String.valueOf(Math.PI * 2))))));
        // The result is then held near y, so the next model stays consistent with that input.
        z3Solver.assertRealApprox(valueReturned, resultExpr);
    }
}
