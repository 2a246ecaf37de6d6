/*
 * Handles the jump taken when a reference is not null. Jumping records the value's uuid as not
 * null; falling through fixes the value to NULL and checks the matching parameter's non-null
 * annotations. Values already known not null, or known only by suggested content, count as filled.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;

public class IfNotNullInstructionHandler extends IfInstructionHandler {
    @Override
    protected boolean isCaseOfGoto(Value value1, Value value2) {
        // Any type other than NULL, UNKNOWN included, jumps.
        return value1.getIxnevioType() != IxnevioType.NULL;
    }

    @Override
    protected boolean shouldConsiderAsFilled(MethodPathBuilderContext methodPathBuilderContext, Value value1) {
        // Lets values the context already proved not null skip constraint creation.
        return IfNullInstructionHandlerUtil.shouldConsiderAsFilledForIfNull(methodPathBuilderContext, value1);
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value value, Value secondValue, boolean caseOfGoto) {
        if (caseOfGoto) {
            // The uuid is stored in the context, so a later null check on it is treated as filled.
            methodPathBuilderContext.addUuidNotNull(value.getUuid());
        } else {
            // The value is fixed to NULL; if its parameter carries a non-null annotation, the path
            // is marked unimportant.
            value.setFixed(true);
            value.setIxnevioType(IxnevioType.NULL);
            IfNullInstructionHandlerUtil.checkIfNonNullAnnotationViolatedAndMarkUnimportant(methodPathBuilderContext, value);

        }
        // Called on both outcomes so the change reaches the value's listeners.
        value.valueUpdated();
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        return (isCaseOfGoto && expression.contains("!=")) || (!isCaseOfGoto && expression.contains("=="));
    }
}
