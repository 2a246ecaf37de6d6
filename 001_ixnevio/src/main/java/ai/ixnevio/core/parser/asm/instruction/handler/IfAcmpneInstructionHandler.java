/*
 * Handles a jump taken when two references differ, judged by Objects.equals on their contents, as
 * the mirror of the equal case. Enum operands always get an enum-equality constraint. Other
 * operands are made the same reference only when the jump is not taken.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.smt.z3.expression.creator.enums.EnumEqualsExprCreator;

import java.util.Objects;

public class IfAcmpneInstructionHandler extends IfInstructionHandler {

    @Override
    protected boolean isCaseOfGoto(Value firstValue, Value secondValue) {
        return !Objects.equals(firstValue.getContentValue(), secondValue.getContentValue());
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value firstValue, Value secondValue, boolean caseOfGoto) {
        if (firstValue.getIxnevioType() == IxnevioType.ENUM) {
            // The flag is negated because the creator asserts equality: a taken jump means the
            // contents differ, so equality false is asserted.
            methodPathBuilderContext.getZ3ContextManager().createExpression(new EnumEqualsExprCreator(firstValue, secondValue, !caseOfGoto, null));
        } else if (!caseOfGoto) {
            // A jump that is not taken means the references matched, so the base-class helper
            // makes them the same reference.
            adjustValuesToBeSameReference(firstValue, secondValue);
        }
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // True for a "!=" expression when jumping, or an "==" expression when not.
        return isCaseOfGoto && expression.contains("!=") || !isCaseOfGoto && expression.contains("==");
    }
}
