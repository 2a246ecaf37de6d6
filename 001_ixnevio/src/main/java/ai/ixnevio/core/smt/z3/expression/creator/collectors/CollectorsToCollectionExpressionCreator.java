/*
 * Turns a Collectors.toCollection call into collector content on the result value. The concrete
 * collection class comes from the object that the invokedynamic instruction received as its
 * parameter, and the result is retyped to that class.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class CollectorsToCollectionExpressionCreator implements ExpressionCreator
{
    private final StackValue stackValue;
    private final Value resultValue;

    public CollectorsToCollectionExpressionCreator(StackValue stackValue, Value resultValue)
    {
        this.stackValue = stackValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager)
    {

        // Only an invokedynamic stack value carries the passed object whose class names the target
        // collection. Any other stack value gives false and leaves the result value unchanged.
        if (stackValue instanceof InvokeDynamicStackValue invokeDynamicStackValue)
        {
            String collectionClassType = invokeDynamicStackValue.getInvokeDynamicInstruction()
                    .getObjectCalledPassedAsParameter().getClassType();

            resultValue.setContent(new CollectorContent(CollectorContent.COLLECTOR_TYPE.TO_COLLECTION, collectionClassType));
            resultValue.setValueType(collectionClassType);
            return true;
        }

        return false;
    }
}
