/*
 * Handles the jump taken when a reference is null, mirroring the not-null handler with the
 * outcomes swapped. The jump fixes the value to NULL, and the fall-through records the value's
 * uuid as not null. Values already known not null, or known only by suggested content, count as
 * filled.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

public class IfNullInstructionHandler extends IfInstructionHandler {
    @Override
    protected boolean isCaseOfGoto(Value value1, Value value2) {
        // Only the NULL type jumps; UNKNOWN falls through.
        return value1.getIxnevioType() == IxnevioType.NULL;
    }

    @Override
    protected boolean shouldConsiderAsFilled(MethodPathBuilderContext methodPathBuilderContext, Value value1) {
        return IfNullInstructionHandlerUtil.shouldConsiderAsFilledForIfNull(methodPathBuilderContext, value1);
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value value, Value secondValue, boolean caseOfGoto) {
        if (caseOfGoto) {
            // Fixing the value keeps later steps from giving it another type.
            value.setFixed(true);
            value.setIxnevioType(IxnevioType.NULL);
            //nonnull, lombok, jakarta
            IfNullInstructionHandlerUtil.checkIfNonNullAnnotationViolatedAndMarkUnimportant(methodPathBuilderContext, value);
        } else {
            // The stored uuid makes later null checks on the same value concrete.
            methodPathBuilderContext.addUuidNotNull(value.getUuid());
        }
        value.valueUpdated();
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // "x==null" counts as true when the jump is taken; "x!=null" counts as true when it is
        // not.
        return (isCaseOfGoto && expression.contains("==")) || (!isCaseOfGoto && expression.contains("!="));
    }
}
