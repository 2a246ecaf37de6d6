/*
 * Stores the key and value stack values of a toMap collector on the target as map collector
 * content, with no solver work and an unconditional true result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MapCollectorContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import lombok.AllArgsConstructor;

/**
 * Creator for Collectors.toMap() method
 */
@AllArgsConstructor
public class ToMapExpressionCreator implements ExpressionCreator {

    private final StackValue keyFrameValue;
    private final StackValue valueFrameValue;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        // The stack values are handed over as they are; they are not resolved to types here.
        target.setContent(new MapCollectorContent(keyFrameValue, valueFrameValue));
        return true;
    }
}
