/*
 * Handles a jump on a null reference, mirroring the non-null handler: a taken jump fixes the value
 * as NULL and checks for non-null annotations, while a fall-through records the UUID as processed,
 * so later checks on that value decide concretely.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;

public class IfNullHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value value1, Value value2) {
        return value1.getIxnevioType() == IxnevioType.NULL;
    }

    @Override
    protected boolean isDecidedByState(MethodExecutionState state, Value value) {
        // A UUID recorded by an earlier fall-through makes later checks concrete, and since
        // nothing here sets the value to NULL, they then fall through again.
        return state.isProcessedMethod(value.getUuid());
    }

    @Override
    protected void addConstraint(MethodExecutionState state, Value value1, Value value2, boolean isCaseOfGoto) {
        if (isCaseOfGoto) {
            // Taken means null, so the value is pinned to NULL before the annotation check runs.
            value1.setFixed(true);
            value1.setIxnevioType(IxnevioType.NULL);
            NonNullAnnotationUtil.markNonNullParameter(state, value1);
        } else {
            state.addProcessedMethod(value1.getUuid());
        }
        value1.valueUpdated();
    }

    @Override
    protected boolean expressionMatches(boolean isCaseOfGoto, String exp) {
        return isCaseOfGoto && exp.contains("==") ||
                !isCaseOfGoto && exp.contains("!=");
    }
}
