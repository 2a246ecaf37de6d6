/*
 * Handles a jump taken when two int operands are equal. Their contents are compared with
 * Objects.equals after a char adjustment, and an equality constraint between the two values is
 * recorded for the chosen outcome.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.EqualsExpressionCreator;

import java.util.Objects;

public class IfIcmpeqInstructionHandler extends IfInstructionHandler {

    @Override
    protected boolean isCaseOfGoto(Value firstValue, Value secondValue) {
        // Runs before the comparison, so any content change it makes to either value is what
        // Objects.equals sees.
        InstructionHandlerUtil.adjustCharValueIfNecessary(firstValue, secondValue);
        return Objects.equals(firstValue.getContentValue(), secondValue.getContentValue());
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value firstValue, Value secondValue, boolean isCaseOfGoto) {
        // The flag passes through unchanged: equality is asserted exactly when the jump is taken.
        methodPathBuilderContext.getZ3ContextManager().createExpression(new EqualsExpressionCreator(firstValue, secondValue, isCaseOfGoto));
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // True for an "==" expression when jumping, or a "!=" expression when not.
        return isCaseOfGoto && expression.contains("==") || !isCaseOfGoto && expression.contains("!=");
    }
}
