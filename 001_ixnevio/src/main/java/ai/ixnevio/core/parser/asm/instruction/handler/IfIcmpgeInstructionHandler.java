/*
 * Handles a jump taken when the first int operand is at least the second. Both operands are read
 * as longs, and a matching constraint is recorded for the chosen outcome. The expression check
 * treats for-each headers specially.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.smt.z3.expression.creator.numbers.NumberGeExpressionCreator;

public class IfIcmpgeInstructionHandler extends IfInstructionHandler {

    @Override
    protected boolean isCaseOfGoto(Value firstValue, Value secondValue) {
        // Both sides are widened to long before comparing; for example, 3 against 7 gives false,
        // and 7 against 7 gives true.
        return getNumberFromContentValue(firstValue).longValue() >= getNumberFromContentValue(secondValue).longValue();
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value firstValue, Value secondValue, boolean isCaseOfGoto) {
        methodPathBuilderContext.getZ3ContextManager().createExpression(new NumberGeExpressionCreator(firstValue, secondValue, isCaseOfGoto));
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        // This check comes first, so a "for-each(" expression never reaches the operator checks
        // below.
        if (expression.contains("for-each(")) {
            // For-each loops evaluate to the opposite of the goto case
            return !isCaseOfGoto;
        }
        // True for a ">=" expression when jumping, or a "<" expression when not.
        return isCaseOfGoto && expression.contains(">=") || !isCaseOfGoto && expression.contains("<");
    }

}
