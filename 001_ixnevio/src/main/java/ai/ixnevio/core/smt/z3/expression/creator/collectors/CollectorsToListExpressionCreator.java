/*
 * Marks the result of a toList or toSet collector as collector content and gives it the matching
 * interface type, java.util.List or java.util.Set. No Z3 expression is built, and create always
 * returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class CollectorsToListExpressionCreator implements ExpressionCreator
{
    private final Value resultValue;
    private final TypeUtil.COLLECTION_TYPE type;

    public CollectorsToListExpressionCreator(Value resultValue, TypeUtil.COLLECTION_TYPE type)
    {
        this.resultValue = resultValue;
        this.type = type;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager)
    {
        CollectorContent.COLLECTOR_TYPE collectorType = CollectorContent.COLLECTOR_TYPE.TO_LIST;
        String collectionClassType = "java.util.List";
        // Only SET switches the kind; any other collection type, null included, keeps the list
        // defaults.
        if (type == TypeUtil.COLLECTION_TYPE.SET)
        {
            collectorType = CollectorContent.COLLECTOR_TYPE.TO_SET;
            collectionClassType = "java.util.Set";
        }

        resultValue.setContent(new CollectorContent(collectorType, collectionClassType));
        // Content and value type are set together, so the result reports the same interface that
        // its collector content names.
        resultValue.setValueType(collectionClassType);
        return true;
    }
}
