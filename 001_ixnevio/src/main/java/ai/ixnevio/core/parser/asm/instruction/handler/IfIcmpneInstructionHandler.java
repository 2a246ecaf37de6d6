/*
 * Handles a jump taken when two int operands differ. Their contents are compared with
 * Objects.equals after a char adjustment, and an equality constraint is recorded with the negated
 * outcome.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.expression.creator.EqualsExpressionCreator;

import java.util.Objects;

public class IfIcmpneInstructionHandler extends IfInstructionHandler {

    @Override
    protected boolean isCaseOfGoto(Value firstValue, Value secondValue) {
        // Runs before the comparison, so any content change it makes is what the inequality test
        // sees.
        InstructionHandlerUtil.adjustCharValueIfNecessary(firstValue, secondValue);
        return !Objects.equals(firstValue.getContentValue(), secondValue.getContentValue());
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value firstValue, Value secondValue, boolean isCaseOfGoto) {
        // Negated because the creator asserts equality: a taken jump means the operands differ, so
        // equality false is asserted.
        methodPathBuilderContext.getZ3ContextManager().createExpression(new EqualsExpressionCreator(firstValue, secondValue, !isCaseOfGoto));
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // True for a "!=" expression when jumping, or an "==" expression when not.
        return isCaseOfGoto && expression.contains("!=") || !isCaseOfGoto && expression.contains("==");
    }
}
