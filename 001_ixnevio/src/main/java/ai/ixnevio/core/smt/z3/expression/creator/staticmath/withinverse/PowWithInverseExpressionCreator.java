/*
 * Models Math.pow(base, exponent) for the solver on top of the two-parameter base. Before solving,
 * a filled exponent turns the power into a product of base copies, with a helper constant for any
 * fractional part. A filled base instead limits the return by ranges of the exponent. In the
 * second check it derives the missing side from the model's return using logarithms.
 */
package ai.ixnevio.core.smt.z3.expression.creator.staticmath.withinverse;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.RatNum;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.math.Fraction;

@Slf4j
public class PowWithInverseExpressionCreator extends MathWithInverseTwoParameterExpressionCreator {
    
    /**
     * Supplies the suffix for helper constant names in expandIntoMultiplyExpression, so that
     * repeated expansions are unlikely to share a name.
     */
    public final Random random = new Random();

    /**
     * These copies are kept because the base class fields are private, and both are read by the
     * overrides below.
     */
    private final Value parameterValue1;

    private final Value parameterValue2;

    public PowWithInverseExpressionCreator(Value parameterValue1, Value parameterValue2, Value valueExpectedToBeReturned) {
        super(parameterValue1, parameterValue2, valueExpectedToBeReturned);
        this.parameterValue1 = parameterValue1;
        this.parameterValue2 = parameterValue2;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        // Contents are read as Double. More checks run only when the exponent is unfilled and the
        // base is not a filled 0 or 1, whose powers are constant. A filled exponent is covered by
        // the multiply expansion instead, which differs from the base rule.
        boolean caseParameter1IsZeroOrOne = parameterValue1.isFilled() && (((Double) parameterValue1.getContentValue()) == 0.0 || ((Double)parameterValue1.getContentValue()) == 1.0);
        return !parameterValue2.isFilled() && !caseParameter1IsZeroOrOne;
    }
    
    @Override
    protected void addRangeConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression1, RealExpr parameterExpression2, RealExpr returnExpression) {
        // create reaches this only when at most one argument is filled, and with neither filled no
        // shape constraint is added.
        if(parameterValue2.isFilled()) {
            expandIntoMultiplyExpression(z3ContextManager, parameterExpression1, returnExpression);
        } else if(parameterValue1.isFilled()) {
            createBaseExponentResultConstraints(z3ContextManager, parameterExpression1, parameterExpression2, returnExpression);
        }
    }

    /**
     * For a filled base a, this fixes the return for a = 0 or a = 1. Otherwise it asserts one
     * disjunction that says where a^b may lie for each range of the exponent b.
     */
    private void createBaseExponentResultConstraints(Z3ContextManager z3ContextManager, RealExpr parameterExpression1, RealExpr parameterExpression2,
                                                  RealExpr returnExpression) {
        // Only add constraint with number filled in parameter1
        Context context = z3ContextManager.getContext();
        RatNum constReal0 = context.mkReal(0);
        RatNum constReal1 = context.mkReal(1);
        // result of a^b will be 0 if a = 0, 1 if a = 1
        if(((Double) parameterValue1.getContentValue()) == 0.0) {
            z3ContextManager.addConstraint(context.mkEq(returnExpression, constReal0));
            return;
        } else if(((Double) parameterValue1.getContentValue()) == 1.0) {
            z3ContextManager.addConstraint(context.mkEq(returnExpression, constReal1));
            return;
        }

        // The b = 0 option is always present, and the branches below add options only for 0 < a <
        // 1 and a > 1. For a = 0.5: b = 2 gives 0.25 below a, b = 0.5 gives about 0.707 above a,
        // and b = -1 gives 2 above 1.
        List<BoolExpr> orExpressions = new ArrayList<>();
        // result = 1 if parameter b is 0
        orExpressions.add(context.mkAnd(context.mkEq(parameterExpression2, constReal0), context.mkEq(returnExpression, constReal1)));
        if((((Double) parameterValue1.getContentValue()) > 0 && ((Double) parameterValue1.getContentValue()) < 1)) {
            // a at range (0,1)
            // a < 1, b > 1 => result < a
            // 0 < a< 1,0 < b < 1 => result > a
            // a < 1, b < 0 => result > 1
            orExpressions.add(context.mkAnd(context.mkGt(parameterExpression2, constReal1), context.mkLt(returnExpression, parameterExpression1)));
            orExpressions.add(context.mkAnd(context.mkGt(parameterExpression2, constReal0), context.mkLt(parameterExpression2, constReal1), context.mkGt(returnExpression, parameterExpression1)));
            orExpressions.add(context.mkAnd( context.mkLt(parameterExpression2, constReal0), context.mkGt(returnExpression, constReal1)));
        } else if((Double) parameterValue1.getContentValue() > 1) {
            // a at range >1
            // a>1, b > 1 => result > a
            // a > 1,0 < b < 1 => result < a
            // a > 1, b < 0 => 0 < result < 1
            orExpressions.add(context.mkAnd(context.mkGt(parameterExpression2, constReal1), context.mkGt(returnExpression, parameterExpression1)));
            orExpressions.add(context.mkAnd(context.mkGt(parameterExpression2, constReal0), context.mkLt(parameterExpression2, constReal1), context.mkLt(returnExpression, parameterExpression1)));
            orExpressions.add(context.mkAnd( context.mkLt(parameterExpression2, constReal0), context.mkLt(returnExpression, constReal1), context.mkGt(returnExpression, constReal0)));
        }
        z3ContextManager.addConstraint(context.mkOr(orExpressions.toArray(new BoolExpr[0])));
    }

    /**
     * For a filled exponent p, this rewrites return = x^p as a product. For p = 2.5, the fraction
     * is 5/2, giving two copies of x plus a helper y with y^2 = x, so return = x·x·y. For p =
     * -1.5, the fraction is -3/2, and the result is return = 1 / (x·y).
     */
    private void expandIntoMultiplyExpression(Z3ContextManager z3ContextManager, RealExpr parameterExpression1, RealExpr returnExpression) {
        Context context = z3ContextManager.getContext();
        RatNum constReal1 = context.mkReal(1);
        Double power = (Double)parameterValue2.getContentValue();
        if(power == 0.0) {
            z3ContextManager.addConstraint(context.mkEq(returnExpression, constReal1));
        } else {
            List<RealExpr> multiplier = new ArrayList<>();
            // An exponent beyond the int range adds no constraint, since both the whole part and
            // the fraction are built from int values.
            if(Math.abs(power) > Integer.MAX_VALUE) {
                return;
            }
            Fraction fraction = Fraction.getFraction(power);
            // intValue truncates toward zero, so the absolute whole part counts the copies for
            // either sign, and the sign is applied later by the reciprocal.
            int powerInt = Math.abs(power.intValue());
            if(powerInt > 0) {
                for (int i = 0; i < powerInt; i++) {
                    multiplier.add(parameterExpression1);
                }
            }
            // fractional part of the power: x^(n/d) is modelled as y with y^d = x^n
            int numerator = Math.abs(fraction.getNumerator()%fraction.getDenominator());
            if(numerator > 0) {
                RealExpr[] numMultiplier = new RealExpr[numerator];
                for (int i = 0; i < numerator; i++) {
                    numMultiplier[i] = parameterExpression1;
                }
                // This fresh real constant stands for x raised to numerator over denominator.
                RealExpr numeratorExpr = z3ContextManager.createZ3RealConst("Fraction" + random.nextInt());
                RealExpr[] denoMultiplier = new RealExpr[fraction.getDenominator()];
                for (int i = 0; i < fraction.getDenominator(); i++) {
                    denoMultiplier[i] = numeratorExpr;
                }
                z3ContextManager.addConstraint(context.mkEq(context.mkMul(numMultiplier), context.mkMul(denoMultiplier)));
                multiplier.add(numeratorExpr);
            }
            // With no whole part, as in p = 0.5, the product holds only the helper constant.
            ArithExpr<RealSort> multipliedValue = context.mkMul(multiplier.toArray(new RealExpr[0]));
            if(power < 0) {
                multipliedValue = context.mkDiv(constReal1, multipliedValue);
            }
            z3ContextManager.addConstraint(context.mkEq(returnExpression, multipliedValue));
        }
    }

    @Override
    double callRealMethod(double doubleValue1, double doubleValue2) {
        return Math.pow(doubleValue1, doubleValue2);
    }

    @Override
    void addInverseConstraint(Z3ContextManager z3ContextManager, RealExpr parameterExpression1, RealExpr parameterExpression2, RealExpr returnExpression, double valueReturned) {
        // Solves for the missing argument from the return c that the model picked in the second
        // check.
        Context context = z3ContextManager.getContext();
        if(parameterValue2.isFilled()) {
            // Exponent filled is not a scenario of backward checking
            return;
        } else if(parameterValue1.isFilled()) {
            Double param1Value = (Double) parameterValue1.getContentValue();
            // A base of 1 gives 1 for any exponent, so no exponent can be derived.
            if(param1Value == 1.0) {
                return;
            }
            // need to check when value returned is negative or value of param1Value is negative
            // Calculate b; b = log(abs(c))/log(abs(a))
            // log is Math.log( ) of java as Z3 does not have log method
            if(valueReturned < 0 || param1Value < 0) {
                log.debug("Negative value for the base and result");
            }
            // Changes the log base on magnitudes, so a = 2 and c = 8 give 3.0. Signs are dropped,
            // so a negative base or return only triggers the log message above.
            double exponent = Math.log(Math.abs(valueReturned)) / Math.log(Math.abs(param1Value));
            // 0/0 or infinity/infinity leaves b undetermined, so no exponent is asserted.
            if (Double.isNaN(exponent)) {
                return;
            }
            // for Infinity check
            if (Double.isInfinite(exponent)) {
                log.debug("exponent is infinity");
                // An infinite quotient, such as |a| = 1 with c = 2, is clamped to plus or minus
                // Double.MAX_VALUE.
                exponent = exponent == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : -Double.MAX_VALUE;
            }
            // This is built but not yet asserted: the exact exponent together with the return kept
            // near c. It is used alone or as one branch of the integer alternatives.
            BoolExpr exponentDoubleEq = context.mkAnd(context.mkEq(parameterExpression2, context.mkReal(String.valueOf(exponent))),
                        z3ContextManager.createRealEqualWithRangeConstraint(valueReturned, returnExpression));
            String originalValueTypeParameterValue2 = parameterValue2.getOriginalValueType();
            // An exponent declared as an integral Java type cannot take a fractional b, so floor
            // and ceiling are offered, each with the return it produces. For a = 2, c = 10: b is
            // about 3.32, floor 3 gives 8, ceiling 4 gives 16, and the solver may pick any of the
            // three.
            if("int".equals(originalValueTypeParameterValue2) || "long".equals(originalValueTypeParameterValue2)
                    || "short".equals(originalValueTypeParameterValue2) || "byte".equals(originalValueTypeParameterValue2)) {
                // in case of Integer, we combine 2 options of floor provide int and ceil provide int
                double exponentFloor = Math.floor(exponent);
                double exponentCeil = Math.ceil(exponent);
            
                BoolExpr exponentFloorEq = context.mkAnd(context.mkEq(parameterExpression2, context.mkReal(String.valueOf(exponentFloor))),
                        z3ContextManager.createRealEqualWithRangeConstraint(Math.pow(param1Value, exponentFloor), returnExpression));
                BoolExpr exponentCeilEq = context.mkAnd(context.mkEq(parameterExpression2, context.mkReal(String.valueOf(exponentCeil))),
                        z3ContextManager.createRealEqualWithRangeConstraint(Math.pow(param1Value, exponentCeil), returnExpression));
                z3ContextManager.addConstraint(context.mkOr(exponentDoubleEq, exponentFloorEq, exponentCeilEq));
            } else {
                // Any other declared type gets only the exact exponent.
                z3ContextManager.addConstraint(exponentDoubleEq);
            }
        } else {
            // Parameter1 = a = valueReturned, parameter2 = b = 1 as a^1 = a and needed return = a
            z3ContextManager.addRealEqualWithRange(valueReturned, returnExpression);
            // With a model return of 5, this asserts base and return near 5 and an exponent of
            // exactly 1.
            z3ContextManager.addRealEqualWithRange(valueReturned, parameterExpression1);
            z3ContextManager.addConstraint(context.mkEq(parameterExpression2, context.mkReal(1)));
        }
    }
}
