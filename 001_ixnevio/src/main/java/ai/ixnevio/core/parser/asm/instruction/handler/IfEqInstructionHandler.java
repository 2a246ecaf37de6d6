/*
 * Handles a jump taken when a single value equals zero. A false boolean counts as zero, and narrow
 * integral contents count by their numeric value. Boolean-typed values get a boolean equality
 * constraint. All other values are constrained against an int zero built by ValueCreator.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.EqualsExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.IfHandlerBooleanEqualsExpressionCreator;

public class IfEqInstructionHandler extends IfInstructionHandler{

    @Override
    protected boolean isCaseOfGoto(Value value, Value secondValue) {
        // A false boolean counts as zero, and char, byte or short content by its numeric value.
        // Otherwise only Integer 0 jumps, because Integer.equals rejects a Long 0 and a null content.
        if (value.getContentValue() instanceof Boolean booleanValue) {
            return !booleanValue;
        } else if (value.getContentValue() instanceof Character || value.getContentValue() instanceof Byte || value.getContentValue() instanceof Short) {
            // For example, a Character '\0' or a Short 0 gives 0 and takes the jump, while 'a'
            // gives 97 and does not.
            return getNumberFromContentValue(value).intValue() == 0;
        } else {
            return Integer.valueOf(0).equals(value.getContentValue());
        }
    }

    @Override
    protected boolean getEvaluation(boolean isCaseOfGoto, String expression) {
        boolean containsDifferent = expression.contains("!=");
        boolean containsEquals = expression.contains("==");
        // An expression with neither "!=" nor "==" counts as true only when the jump is not taken.
        return (containsDifferent && !isCaseOfGoto) || (containsEquals && isCaseOfGoto)
                || (!containsDifferent && !containsEquals && !isCaseOfGoto);
    }

    @Override
    protected void adjustValueOrAddSmtSolverConstraint(MethodPathBuilderContext methodPathBuilderContext, Value value, Value secondValue, boolean isCaseOfGoto) {
        // The boolean constraint receives the negated flag, because a taken jump means the boolean
        // was false.
        if (value.getValueType().equals("boolean")) {
            methodPathBuilderContext.getZ3ContextManager().createExpression(new IfHandlerBooleanEqualsExpressionCreator(value, !isCaseOfGoto));
        } else {
            // The int zero is built here for each call, and the creator asserts equality to it
            // exactly when the jump is taken.
            methodPathBuilderContext.getZ3ContextManager().createExpression(new EqualsExpressionCreator(value, ValueCreator.createValueIntZero(), isCaseOfGoto));
        }
    }

}
