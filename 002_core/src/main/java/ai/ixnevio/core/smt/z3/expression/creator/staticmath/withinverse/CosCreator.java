/*
 * Models the cosine. Creation bounds the result to [-1, 1], and the second check turns a proposed
 * result into every argument that could produce it, using a fresh integer count of full turns.
 * Results out of range, or NaN, are rejected through a contradiction on the result value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;

import java.util.Random;

public class CosCreator extends RealFunctionCreator {

    /**
     * Supplies the suffixes for the integer constant names made in the second check. One generator
     * serves all calls on this instance.
     */
    private final Random random = new Random();

    public CosCreator(Value argument, Value result) {
        super(argument, result);
    }

    @Override
    double evaluate(double number) {
        return Math.cos(number);
    }

    @Override
    protected void addConstraints(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr) {
        Context ctx = z3Solver.getContext();
        z3Solver.addAssertion(ctx.mkLe(resultExpr, ctx.mkInt(1)));
        z3Solver.addAssertion(ctx.mkGe(resultExpr, ctx.mkInt(-1)));
    }

    @Override
    void addConstraintsForValue(Z3Solver z3Solver, RealExpr argumentExpr, RealExpr resultExpr, double valueReturned) {
        // Computed before the range test. For an out-of-range result it is NaN and is never used.
        double valueExpectedAsArgument = Math.acos(valueReturned);
        // Results outside [-1, 1] are unreachable. NaN also fails the range check.
        if (!(valueReturned >= -1 && valueReturned <= 1)) {
            // No possible argument to reach the returned value
            z3Solver.addContradiction(this.getValueExpectedToBeReturned());
        } else {
            Context ctx = z3Solver.getContext();
            // The name is random, so each call gets a distinct integer k. The argument is
            // acos(result) + 2*pi*k or -acos(result) + 2*pi*k.
            IntExpr multiplier = ctx.mkIntConst("multiplier" + random.nextInt());
            // For result 1, acos gives 0, so the argument must equal 2π·k, such as 0 or 2π. For
            // result 0 the choices are π/2 + 2πk and 2πk - π/2.
            z3Solver.addAssertion(ctx.mkOr(
                    ctx.mkEq((Expr) argumentExpr, (Expr) ctx.mkAdd(ctx.mkReal(String.valueOf(valueExpectedAsArgument)),
                            ctx.mkMul(multiplier, ctx.mkReal(String.valueOf(2 * Math.PI))))),
                    ctx.mkEq((Expr) argumentExpr, (Expr) ctx.mkSub(ctx.mkMul(multiplier, ctx.mkReal(String.valueOf(2 * Math.PI))),
                            ctx.mkReal(String.valueOf(valueExpectedAsArgument))))));
            z3Solver.assertRealApprox(valueReturned, resultExpr);
        }
    }
}
