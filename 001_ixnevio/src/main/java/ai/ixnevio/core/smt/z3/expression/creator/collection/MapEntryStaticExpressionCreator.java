/*
 * Models the static Map.entry(k, v) call by turning resultValue into a PAIR that holds the two
 * argument Values themselves as key and value. It always succeeds and builds no solver expression.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collection;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class MapEntryStaticExpressionCreator implements ExpressionCreator {

    private final Value parameterValue1;
    private final Value parameterValue2;
    private final Value resultValue;

    public MapEntryStaticExpressionCreator(Value parameterValue1, Value parameterValue2, Value resultValue) {
        this.parameterValue1 = parameterValue1;
        this.parameterValue2 = parameterValue2;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A null second argument with no declared type is given Object, so the pair's value side
        // always carries a type name.
        if(parameterValue2.getIxnevioType() == IxnevioType.NULL && parameterValue2.getValueType() == null) {
            parameterValue2.setValueType("java.lang.Object");
        }
        resultValue.setContent(new PairContent(parameterValue1, parameterValue2));
        resultValue.setIxnevioType(IxnevioType.PAIR);
        return true;
    }
}
