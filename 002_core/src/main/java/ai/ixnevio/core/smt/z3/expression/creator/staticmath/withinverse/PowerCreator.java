/*
 * Models result = base^exponent with Z3, where the first operand is the base and the second the
 * exponent. When only the exponent is known, the power is rewritten as a product of copies of the
 * base, and a fresh real constant takes the place of any fractional root. When only the base is
 * known, a disjunction of sign and ordering cases limits the result. After a model is found,
 * constrainWithValue derives an exponent from the model's result using logarithms. When the
 * exponent came from an integral Java type, it also offers the neighboring whole exponents.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.RatNum;
import com.microsoft.z3.RealExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.math.Fraction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerCreator extends AbstractBinaryMathCreator {
    private static final Logger LOG2 = LoggerFactory.getLogger(PowerCreator.class);
    /**
     * Supplies suffixes for fresh constant names.
     */
    public final Random random = new Random();
    /**
     * These are the same objects as the superclass operands, kept here because the superclass
     * fields are private.
     */
    private final Value baseValue;
    private final Value exponentValue;

    public PowerCreator(final Value firstValue, final Value secondValue, final Value resultValue) {
        super(firstValue, secondValue, resultValue);
        this.baseValue = firstValue;
        this.exponentValue = secondValue;

    }

    @Override
    public boolean isNecessaryMoreCheck() {
        // A base of 0 or 1 makes the result independent of the exponent, so no further check is
        // needed. Otherwise more checks are asked for only while the exponent is unknown.
        final boolean isNotTrivialPower = baseValue.isFilled() && (
            ((double) baseValue.getContentValue()) == 0.0 || ((double) baseValue.getContentValue()) == 1.0
        );
        return
            !exponentValue.isFilled() && !isNotTrivialPower;
    }

    @Override
    protected void constrainResult(final Z3Solver z3Solver,
                                   final RealExpr firstExpr,
                                   final RealExpr secondExpr,
                                   final RealExpr resultExpr) {
        // The exponent takes priority. If both operands were filled, create would not reach here,
        // and if neither is filled, no constraint is added.
        if (exponentValue.isFilled()) {
            constrainRealExponent(z3Solver, firstExpr, resultExpr);
        } else if (baseValue.isFilled()) {
            constrainIntegerBase(z3Solver, firstExpr, secondExpr, resultExpr);
        }
    }

    private void constrainIntegerBase(final Z3Solver z3Solver,
                                      final RealExpr firstExpr,
                                      final RealExpr secondExpr,
                                      final RealExpr resultExpr) {
        final Context context = z3Solver.getContext();
        final RatNum zeroValue = context.mkReal(0);
        final RatNum oneValue = context.mkReal(1);
        if (((double) baseValue.getContentValue()) == 0.0) {
            //base is 0  then exponent is ignored
            z3Solver.addAssertion(context.mkEq(resultExpr, zeroValue));
        } else if (((double) baseValue.getContentValue()) == 1.0) {
            //base is 1  then exponent is ignored
            z3Solver.addAssertion(context.mkEq(resultExpr, oneValue));
        } else {
            // At least one of the collected cases must hold once they are joined by mkOr; the
            // exponent-0 case is offered for every base other than 0 and 1.
            final List<BoolExpr> constraints = new ArrayList<BoolExpr>();
            //exponent is 0
            constraints.add(context.mkAnd(context.mkEq(secondExpr, zeroValue), context.mkEq(resultExpr, oneValue)));
            // For a base in (0, 1), powers shrink as the exponent grows. For example, base 0.5
            // with an exponent above 1 gives a result below 0.5, and a negative exponent gives a
            // result above 1.
            if ((double) baseValue.getContentValue() > 0.0 && ((double) baseValue.getContentValue()) < 1.0) {
                constraints.add(context.mkAnd(context.mkGt(secondExpr, oneValue),
                    context.mkLt(resultExpr, firstExpr)));
                constraints.add(context.mkAnd(context.mkGt(secondExpr, zeroValue), context.mkLt(secondExpr, oneValue),
                    context.mkGt(resultExpr, firstExpr)));
                constraints.add(context.mkAnd(context.mkLt(secondExpr, zeroValue), context.mkGt(resultExpr, oneValue)));
            } else if ((double) baseValue.getContentValue() > 1.0) {
                // base is greater than one
                constraints.add(context.mkAnd(context.mkGt(secondExpr, oneValue), context.mkGt(resultExpr, firstExpr)));
                constraints
                    .add(context.mkAnd(context.mkGt(secondExpr, zeroValue), context.mkLt(secondExpr, oneValue),
                        context.mkLt(resultExpr, firstExpr)));
                // With a base above 1, a negative exponent puts the result strictly between 0 and
                // 1, as in 2^-1 = 0.5. A negative base matches neither branch and is left with
                // only the exponent-0 case.
                constraints.add(context.mkAnd(context.mkLt(secondExpr, zeroValue), context.mkLt(resultExpr, oneValue),
                    context.mkGt(resultExpr, zeroValue)));
            }
            z3Solver.addAssertion(context.mkOr(constraints.toArray(new BoolExpr[0])));
        }
    }

    private void constrainRealExponent(final Z3Solver z3Solver, final RealExpr firstExpr, final RealExpr resultExpr) {
        final Context context = z3Solver.getContext();
        final RatNum oneValue = context.mkReal(1);
        // The exponent is cast to Double, so its content must be a boxed Double.
        final Double contentValue = (Double) this.exponentValue.getContentValue();
        if (contentValue == 0.0) {
            z3Solver.addAssertion(context.mkEq(resultExpr, oneValue));
        } else {
            final List<RealExpr> mulList = new ArrayList<>();
            // Exponents beyond the int range get no constraint at all, because the copy counts
            // below are ints.
            if (Math.abs(contentValue) > Integer.MAX_VALUE) {
                return;
            }
            // Fraction.getFraction approximates the double as a numerator and denominator; for
            // example, 2.5 becomes 5/2.
            final org.apache.commons.lang3.math.Fraction fraction =
                Fraction.getFraction(contentValue);
            // The whole part comes from the truncated exponent, so 2.5 puts two copies of the base
            // in the product. The sign is handled later by division.
            final int wholePart = Math.abs(contentValue.intValue());
            if (wholePart > 0) {
                for (int i = 0; i < wholePart; i++) {
                    mulList.add(firstExpr);
                }
            }
            // This is the numerator left after the whole parts are removed. For 5/2 it is 1, so
            // the root constant t must satisfy t·t = base, and the result becomes base·base·t. A
            // whole exponent has denominator 1 and adds no root.
            final int fractionNumberOfTimes = Math.abs(fraction.getNumerator() % fraction.getDenominator());

            if (fractionNumberOfTimes > 0) {
                // the fractional part becomes a constant whose denominator-th power equals the base to the remaining numerator
                final RealExpr[] squareRoot = new RealExpr[fractionNumberOfTimes];
                for (int i = 0; i < fractionNumberOfTimes; i++) {
                    squareRoot[i] = firstExpr;
                }
                final RealExpr tempRoot =
                    context.mkRealConst("Fraction" + this.random.nextInt());
                final RealExpr[] root = new RealExpr[fraction.getDenominator()];
                for (int i = 0; i < fraction.getDenominator(); i++) {
                    root[i] = tempRoot;
                }
                z3Solver.addAssertion(
                    context.mkEq(context.mkMul(squareRoot),
                        context.mkMul(root)));
                mulList.add(tempRoot);
            }
            ArithExpr mkMul = context.mkMul(mulList.toArray(new RealExpr[0]));
            // A negative exponent inverts the product; for example, -2 gives result = 1 /
            // (base·base).
            if (contentValue < 0.0) {
                mkMul = context.mkDiv(oneValue, mkMul);
            }
            z3Solver.addAssertion(context.mkEq(resultExpr, mkMul));
        }
    }

    @Override
    double apply(final double value1, final double value2) {
        return Math.pow(value1, value2);
    }

    @Override
    void constrainWithValue(final Z3Solver z3Solver,
                            final RealExpr firstExpr,
                            final RealExpr secondExpr,
                            final RealExpr resultExpr,
                            final double valueReturned) {
        final Context context = z3Solver.getContext();
        // A known exponent was already fully encoded in constrainResult, so the model's value adds
        // nothing.
        if (this.exponentValue.isFilled()) {
            return;
        }
        if (this.baseValue.isFilled()) {
            final Double baseValueDouble = (Double) this.baseValue.getContentValue();
            // A base of 1 fixes the result to 1 whatever the exponent is.
            if (baseValueDouble == 1.0) {
                return;
            }

            if (valueReturned < 0.0 || baseValueDouble < 0.0) {
                LOG2.debug("Negative value for the base and result");
            }
            // Logarithms of absolute values give the exponent that reaches the model result; for
            // example, base 2 and result 8 give 3. Signs are dropped, so negative bases or results
            // are only logged.
            double resultExponent =
                Math.log(Math.abs(valueReturned)) / Math.log(Math.abs(baseValueDouble));
            // An undefined quotient, e.g. base 0 with result 0, gives no exponent to constrain.
            if (Double.isNaN(resultExponent)) {
                LOG2.debug("exponent is undefined");
                return;
            }
            // Infinity arises when the base's log is 0, as for base -1 with result 2. It is
            // clamped to the largest finite double so that mkReal gets a finite decimal string.
            if (Double.isInfinite(resultExponent)) {
                LOG2.debug("exponent is infinity");
                if (resultExponent == Double.POSITIVE_INFINITY) {
                    resultExponent = Double.MAX_VALUE;
                } else {
                    resultExponent = -Double.MAX_VALUE;
                }
            }

            final BoolExpr realExponent = context.mkAnd(context.mkEq(secondExpr, context.mkReal(String.valueOf(resultExponent))),
                z3Solver.buildRealApprox(valueReturned, resultExpr));

            // For integral exponent types, the derived exponent may be fractional, so the floor
            // and ceiling exponents are offered as alternatives with their exact powers. For
            // example, base 2 and result 10 give 3.32, so exponent 3 with a result near 8, or 4
            // with a result near 16, also satisfies the assertion.
            if ("int".equals(this.exponentValue.getOriginalValueType()) ||
                "long".equals(this.exponentValue.getOriginalValueType()) ||
                "short".equals(this.exponentValue.getOriginalValueType()) ||
                "byte".equals(this.exponentValue.getOriginalValueType())) {
                final double lowerExponentBound = Math.floor(resultExponent);
                final double higherExponentBound = Math.ceil(resultExponent);
                final BoolExpr power = context.mkAnd(context.mkEq(secondExpr, context.mkReal(String.valueOf(lowerExponentBound))),
                    z3Solver.buildRealApprox(Math.pow(baseValueDouble, lowerExponentBound),
                        resultExpr));

                final BoolExpr power2 = context.mkAnd(context.mkEq(secondExpr,
                        context.mkReal(String.valueOf(higherExponentBound))),
                    z3Solver.buildRealApprox(Math.pow(baseValueDouble, higherExponentBound),
                        resultExpr));
                z3Solver.addAssertion(context.mkOr(realExponent, power, power2));
            } else {
                //for double and float that has high precision
                z3Solver.addAssertion(realExponent);
            }
        } else {
            // With the base unknown, the model result is reused: the base and the result are both
            // held near it and the exponent is set to 1, since y^1 = y.
            z3Solver.assertRealApprox(valueReturned, resultExpr);
            z3Solver.assertRealApprox(valueReturned, firstExpr);
            z3Solver.addAssertion(context.mkEq(secondExpr, context.mkReal(1)));
        }
    }
}
