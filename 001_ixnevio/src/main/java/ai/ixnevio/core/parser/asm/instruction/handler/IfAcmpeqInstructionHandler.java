/*
 * Handles a jump taken when two references compare equal, judged here by Objects.equals on their
 * contents. Enum operands always get an enum-equality constraint for the chosen outcome. Other
 * operands are only adjusted when the jump is taken.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumEqualsExprCreator;

import java.util.Objects;

public class IfAcmpeqInstructionHandler extends IfInstructionHandler {

    @Override
    protected boolean isCaseOfGoto(Value firstValue, Value secondValue) {
        return Objects.equals(firstValue.getContentValue(), secondValue.getContentValue());
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value firstValue, Value secondValue, boolean caseOfGoto) {
        // Only the first operand's type decides the enum branch; the constraint asserts equality
        // exactly when the jump is taken.
        if (firstValue.getIxnevioType() == IxnevioType.ENUM) {
            methodPathBuilderContext.getZ3ContextManager().createExpression(new EnumEqualsExprCreator(firstValue, secondValue, caseOfGoto, null));
        } else if (caseOfGoto) {
            // When the jump is not taken, non-enum values are left untouched and no constraint is
            // added.
            adjustValuesToBeSameReference(firstValue, secondValue);
        }
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // && binds tighter than ||: true for an "==" expression when jumping, or a "!=" expression
        // when not.
        return isCaseOfGoto && expression.contains("==") || !isCaseOfGoto && expression.contains("!=");
    }
}
