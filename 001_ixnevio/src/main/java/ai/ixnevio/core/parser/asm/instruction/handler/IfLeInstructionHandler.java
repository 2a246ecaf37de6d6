/*
 * Handles the jump taken when the single int operand is at most zero. It supplies the concrete
 * test, the solver constraint against zero and the reading of the source comparison.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberLeExpressionCreator;

public class IfLeInstructionHandler extends IfInstructionHandler {
    @Override
    protected boolean isCaseOfGoto(Value value1, Value value2) {
        // intValue narrows wider numeric content, and a char is compared by its code.
        return getNumberFromContentValue(value1).intValue() <= 0;
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value value, Value secondValue, boolean isCaseOfGoto) {
        // The branch flag goes to the creator with an int zero, so the creator builds the
        // constraint for the outcome that was chosen.
        methodPathBuilderContext.getZ3ContextManager().createExpression(
                new NumberLeExpressionCreator(value, ValueCreator.createValueIntZero(), isCaseOfGoto));
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // The compiler's jump may be the inverse of the source test: for "x>0", a fall-through
        // gives true because the source condition held.
        return (isCaseOfGoto && expression.contains("<=")) || (!isCaseOfGoto && expression.contains(">"));
    }
}
