/*
 * Resolves the collection class for a toCollection collector from the invokedynamic instruction
 * behind the supplier stack value. It records that class on the target as both collector content
 * and value type.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import lombok.AllArgsConstructor;

/**
 * Creator for Collectors.toCollection method call
 */
@AllArgsConstructor
public class ToCollectionExpressionCreator implements ExpressionCreator {

    private final StackValue frameValue;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // Only an invokedynamic stack value carries a target handle, and the handle's class type
        // names the collection to build.
        if (frameValue instanceof InvokeDynamicStackValue invokeDynamic) {
            String collectionType = invokeDynamic.getInvokeDynamicInstruction().getTargetHandle().getClassType();
            target.setContent(new CollectorContent(CollectorContent.COLLECTOR_TYPE.TO_COLLECTION, collectionType));
            target.setValueType(classLoader, collectionType);
            return true;
        }
        // Any other stack value gives no type, so the creator reports failure and leaves the
        // target unchanged.
        return false;
    }
}
