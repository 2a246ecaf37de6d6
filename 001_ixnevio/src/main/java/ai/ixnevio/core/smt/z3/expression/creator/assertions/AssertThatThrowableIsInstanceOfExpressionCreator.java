/*
 * Handles an instance-of assertion on a throwable without adding any solver constraint. The
 * asserted value is retyped as an EXCEPTION whose value type is the expected class's content
 * string. It applies only when both values exist and the expected one is a filled CLASS.
 */
package ai.ixnevio.core.smt.z3.expression.creator.assertions;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class AssertThatThrowableIsInstanceOfExpressionCreator implements ExpressionCreator {

    private final Value parameter1Value;
    private final Value valueToBeEqual;

    public AssertThatThrowableIsInstanceOfExpressionCreator(Value parameter1Value,
                                                            Value valueToBeEqual) {
        this.parameter1Value = parameter1Value;
        this.valueToBeEqual = valueToBeEqual;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (parameter1Value == null || valueToBeEqual == null ||
                valueToBeEqual.getIxnevioType() != IxnevioType.CLASS || !valueToBeEqual.isFilled()) {
            return false;
        }
        // The expected class's content, read as a string, becomes the asserted value's type.
        parameter1Value.setValueType(valueToBeEqual.getContentValueToString());
        parameter1Value.setIxnevioType(IxnevioType.EXCEPTION);
        return true;
    }

}
