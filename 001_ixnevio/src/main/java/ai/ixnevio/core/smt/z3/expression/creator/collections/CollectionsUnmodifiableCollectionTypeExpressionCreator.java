/*
 * Models wrapping a collection in an unmodifiable view of list, set or map type. It first runs the
 * shared collection check, then checks that the argument is a list, map or set subtype. The result
 * takes the requested collection type and the argument's generic type. Its contents then follow
 * the argument: concrete suggested content is handed over directly, and otherwise the result's Z3
 * sequence is constrained equal to the argument's.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collections;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

public class CollectionsUnmodifiableCollectionTypeExpressionCreator implements ExpressionCreator {

    private final Value parameterValue;
    private final Value resultValue;
    private final TypeUtil.COLLECTION_TYPE type;

    public CollectionsUnmodifiableCollectionTypeExpressionCreator(Value parameterValue, Value resultValue,
                                                                  TypeUtil.COLLECTION_TYPE type) {
        this.parameterValue = parameterValue;
        this.resultValue = resultValue;
        this.type = type;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        Boolean b;
        // A non-null answer from the shared check is returned as is; only null lets the wrapping
        // go on.
        if ((b = ExpressionCreatorUtil.checkCollectionValueForExpression(parameterValue, z3ContextManager)) != null) {
            return b;
        }
        // Any of the three kinds passes, whatever kind type asks for; a value type outside all
        // three makes the call fail.
        if (!TypeUtil.isListSubType(parameterValue.getValueType()) &&
                !TypeUtil.isMapSubType(parameterValue.getValueType()) &&
                !TypeUtil.isSetSubType(parameterValue.getValueType())) {
          return false;
        }
        resultValue.setIxnevioType(IxnevioType.COLLECTION);
        switch (type) {
            case LIST:
                resultValue.setValueType("java.util.List");
                break;
            case SET:
                resultValue.setValueType("java.util.Set");
                break;
            case MAP:
                resultValue.setValueType("java.util.Map");
                break;
            default:
                return false;
        }
        resultValue.setGenericValueType(parameterValue.getGenericValueType());
        if (parameterValue.getSuggestedContent() != null) {
            resultValue.setSuggestedContent(parameterValue.getSuggestedContent());
        } else {
            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(parameterValue);
            SequenceValueExpressions resultSequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(resultValue);
            // Equating the two latest sequence expressions makes the result hold the same item ids
            // as the argument at this point.
            z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(sequenceValueExpressions.getLastExpression(), resultSequenceValueExpressions.getLastExpression()));
        }
        return true;
    }
}
