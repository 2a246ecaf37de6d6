/*
 * Handles an equality assertion between an asserted value and a filled BASIC value. It builds
 * solver expressions for both and adds a constraint that they are equal. It returns false and adds
 * nothing if either value is null, the expected value is not a filled BASIC value, or either
 * expression cannot be created.
 */
package ai.ixnevio.core.smt.z3.expression.creator.assertions;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

public class AssertThatBasicTypeEqualToExpressionCreator implements ExpressionCreator {

    private final Value parameter1Value;
    private final Value valueToBeEqual;

    public AssertThatBasicTypeEqualToExpressionCreator(Value parameter1Value,
                                                       Value valueToBeEqual) {
        this.parameter1Value = parameter1Value;
        this.valueToBeEqual = valueToBeEqual;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (parameter1Value == null || valueToBeEqual == null ||
                valueToBeEqual.getIxnevioType() != IxnevioType.BASIC || !valueToBeEqual.isFilled()) {
            return false;
        }
        Expr<? extends Sort> expressionForParameterValue1 = z3ContextManager.createExpressionForValue(parameter1Value);
        Expr<? extends Sort> expressionForValueToBeEqual = z3ContextManager.createExpressionForValue(valueToBeEqual);
        // A null expression means the manager could not model that value, so the assertion adds no
        // constraint.
        if (expressionForParameterValue1 == null || expressionForValueToBeEqual == null) {
            return false;
        }
        // The equality binds the asserted value to the expected constant in later solving.
        z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(
                expressionForParameterValue1,
                expressionForValueToBeEqual
        ));
        return true;
    }

}
