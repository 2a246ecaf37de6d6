/*
 * Records a Collectors.toMap call by wrapping its four stack values, unchanged and in call order,
 * in map collector content on the result value. The Z3 context is not used, and create always
 * returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MapCollectorContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class CollectorsToMapExpressionCreator implements ExpressionCreator
{
    private final StackValue stackValue1;
    private final StackValue stackValue2;
    private final StackValue stackValue3;
    private final StackValue stackValue4;
    private final Value resultValue;


    public CollectorsToMapExpressionCreator(StackValue stackValue1, StackValue stackValue2, StackValue stackValue3,
                                            StackValue stackValue4, Value resultValue)
    {
        this.stackValue1 = stackValue1;
        this.stackValue2 = stackValue2;
        this.stackValue3 = stackValue3;
        this.stackValue4 = stackValue4;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager)
    {
        // No stack value is inspected or checked here. The constructor order of the four values is
        // the order MapCollectorContent receives them, so callers must pass them in that order.
        resultValue.setContent(new MapCollectorContent(stackValue1, stackValue2, stackValue3, stackValue4));
        return true;

    }
}
