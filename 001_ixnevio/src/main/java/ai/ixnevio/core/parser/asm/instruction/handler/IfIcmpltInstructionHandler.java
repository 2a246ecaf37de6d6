/*
 * Handles a jump taken when the first int operand is strictly less than the second. Both operands
 * are read as longs, and a "less than" constraint between the two values is recorded for the
 * chosen outcome.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberLtExpressionCreator;

public class IfIcmpltInstructionHandler extends IfInstructionHandler {

    @Override
    protected boolean isCaseOfGoto(Value firstValue, Value secondValue) {
        // For example, 6 against 7 gives true and 7 against 7 gives false.
        return getNumberFromContentValue(firstValue).longValue() < getNumberFromContentValue(secondValue).longValue();
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value firstValue, Value secondValue, boolean isCaseOfGoto) {
        methodPathBuilderContext.getZ3ContextManager().createExpression(new NumberLtExpressionCreator(firstValue, secondValue, isCaseOfGoto));
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // True for a "<" expression when jumping, or a ">=" expression when not.
        return isCaseOfGoto && expression.contains("<") || !isCaseOfGoto && expression.contains(">=");
    }

}
