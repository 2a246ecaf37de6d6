/*
 * Turns the expected return value into a mock. Its content and suggested content are cleared and
 * its type becomes MOCK. It takes a mock name from a string-typed second argument and a value type
 * from a class-typed first argument.
 */
package ai.ixnevio.core.smt.z3.expression.creator.mock;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class MockExpressionCreator implements ExpressionCreator {
    private final Value parameter1Value;
    private final Value parameter2Value;
    private final Value valueExpectedToBeReturned;

    public MockExpressionCreator(Value parameter1Value, Value parameter2Value, Value valueExpectedToBeReturned){
        this.parameter1Value = parameter1Value;
        this.parameter2Value = parameter2Value;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // The second argument is optional; only the first argument and the result are required.
        if(parameter1Value == null || valueExpectedToBeReturned == null) {return false;}

        // Clearing both contents first ensures no earlier concrete value stays on a value that is
        // now a mock.
        valueExpectedToBeReturned.setSuggestedContent(null);
        valueExpectedToBeReturned.setContent(null);
        valueExpectedToBeReturned.setIxnevioType(IxnevioType.MOCK);

        if(parameter2Value != null && TypeUtil.isString(parameter2Value.getValueType())){
            valueExpectedToBeReturned.setNameForMock(parameter2Value.getContentValueToString());
        }

        // Only a CLASS-typed first argument supplies a value type, read from its content as text;
        // in any other case the existing value type is kept.
        String valueType = parameter1Value.getIxnevioType() == IxnevioType.CLASS ? parameter1Value.getContentValueToString() : null;
        if(valueType != null){
            valueExpectedToBeReturned.setValueType(valueType);
        }
        return true;
    }
}
