/*
 * Handles a jump taken when a single numeric value is at least zero. The value is read as an int,
 * and an "at least zero" constraint against an int zero is recorded for the chosen outcome.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberGeExpressionCreator;

public class IfGeInstructionHandler extends IfInstructionHandler {

    @Override
    protected boolean isCaseOfGoto(Value value, Value secondValue) {
        // Compares after intValue(), so content -3 gives false and content 0 gives true.
        return getNumberFromContentValue(value).intValue() >= 0;
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value value, Value secondValue, boolean isCaseOfGoto) {
        methodPathBuilderContext.getZ3ContextManager().createExpression(new NumberGeExpressionCreator(value, ValueCreator.createValueIntZero(), isCaseOfGoto));
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // True for a ">=" expression when jumping, or a "<" expression when not.
        return isCaseOfGoto && expression.contains(">=") || !isCaseOfGoto && expression.contains("<");
    }
}
