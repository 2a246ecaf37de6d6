/*
 * Encodes a fitted equation as Z3 constraints linking a parameter to a return value r: the
 * parameter equals c6 + c0·r + c1·r² + c2·r³ plus an optional c5·√r term. That last term is
 * squared away, so no square root reaches Z3. The coefficient array is indexed by the
 * NumericEquation constants; create adds every constraint at once through the Z3ContextManager,
 * and the later-check hooks add nothing.
 */
package ai.ixnevio.core.learn;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Model;
import com.microsoft.z3.RatNum;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;

import lombok.EqualsAndHashCode;

/**
 * A <code>NumericEquationExpressionCreator</code> adds Z3 constraints that relate the parameter value to the
 * expected return value through a fitted numeric equation.
 */
@EqualsAndHashCode
public class NumericEquationExpressionCreator implements MoreCheckExpressionCreator {
    private final double[] optimalValues;
    private final Value parameterValue;
    private final Value valueExpectedToBeReturned;

    public NumericEquationExpressionCreator(double[] optimalValues, Value parameterValue,
            Value valueExpectedToBeReturned) {
        this.optimalValues = optimalValues;
        this.parameterValue = parameterValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Context context = z3ContextManager.getContext();

        RealExpr parameterExpr = z3ContextManager.createRealExpr(parameterValue);
        RealExpr realExprForReturn = z3ContextManager.createRealExprForReturn(valueExpectedToBeReturned);
        // The constant term always starts the sum; each later term is appended only when its
        // coefficient is non-zero, and the FLOOR and LOG10 coefficients never enter it.
        ArithExpr<RealSort> expr = context.mkReal(String.valueOf(this.optimalValues[NumericEquation.CONST]));

        if (this.optimalValues[NumericEquation.IDENTITY] != 0) {
            expr = context.mkAdd(expr, context.mkMul(realExprForReturn, context.mkReal(String.valueOf(this.optimalValues[NumericEquation.IDENTITY]))));
        }

        if (this.optimalValues[NumericEquation.SQUARE] != 0) {
            expr = context.mkAdd(expr, context.mkMul(realExprForReturn, realExprForReturn, context.mkReal(String.valueOf(this.optimalValues[NumericEquation.SQUARE]))));
        }

        if (this.optimalValues[NumericEquation.CUBE] != 0) {
            expr = context.mkAdd(expr, context.mkMul(realExprForReturn, realExprForReturn, realExprForReturn, context.mkReal(String.valueOf(this.optimalValues[NumericEquation.CUBE]))));
        }

        // parameter = poly + c5·√r is squared into (parameter − poly)² = c5²·r. Example: c5 = 2,
        // poly = 3, r = 4 gives parameter 7, and (7 − 3)² = 16 = 2·2·4.
        if (this.optimalValues[NumericEquation.SQRT] != 0) {
            // (a - expr) * (a - expr) = c * c * realExprForReturn
            ArithExpr<RealSort> yMinX = context.mkSub(parameterExpr, expr);
            RatNum sqrtCoEff = context.mkReal(String.valueOf(this.optimalValues[NumericEquation.SQRT]));

            z3ContextManager.addConstraint(context.mkEq(context.mkMul(yMinX, yMinX), context.mkMul(sqrtCoEff, sqrtCoEff, realExprForReturn)));
            // parameter - poly must carry the sign of c5, as sqrt(r) is non-negative
            if (this.optimalValues[NumericEquation.SQRT] > 0) {
                z3ContextManager.addConstraint(context.mkGe(yMinX, context.mkReal(0)));
            } else {
                z3ContextManager.addConstraint(context.mkLe(yMinX, context.mkReal(0)));
            }
        }else{
            // Without a SQRT term the parameter must equal the polynomial exactly.
            z3ContextManager.addConstraint(context.mkEq(parameterExpr, expr));
        }


        if (this.optimalValues[NumericEquation.SQUARE] != 0) {
            // Special case: x*x = a is required to positive
            // x: valueExpectedToBeReturned
            z3ContextManager.addConstraint(context.mkGe(realExprForReturn, context.mkReal(0)));
        }

        // Returns true regardless of whether the added constraints can be met.
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return false;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {

    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {

    }
}
