/*
 * Handles a branch on whether a single value is zero, with a false boolean counted as zero;
 * newValue is ignored.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.AssertValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.EqualityWithConversionCreator;

public class IfZeroBranchHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value oldValue, Value newValue) {
        // Boolean content counts as zero when false. Char, byte and short content counts when zero.
        // Other content counts only when it equals Integer 0, so a Long 0 does not.
        if (oldValue.getContentValue() instanceof Boolean bool) {
            return !bool;
        }
        if (oldValue.getContentValue() instanceof Character ch) {
            return ch == 0;
        }
        if (oldValue.getContentValue() instanceof Byte || oldValue.getContentValue() instanceof Short) {
            return ((Number) oldValue.getContentValue()).intValue() == 0;
        }
        // Integer.valueOf(0).equals returns false for null content, so a value without content
        // counts as nonzero.
        return Integer.valueOf(0).equals(oldValue.getContentValue());
    }

    @Override
    protected boolean expressionMatches(boolean isConditionMet, String expression) {
        // The == check does not fire on "!=", because "==" is not a substring of "!=".
        boolean containsNotEquals = expression.contains("!=");
        boolean containsEquals = expression.contains("==");

        // An expression with neither operator matches only an untaken branch, so "x > 3" matches
        // when isConditionMet is false but not when it is true.
        return (containsNotEquals && !isConditionMet) ||
                (containsEquals && isConditionMet) ||
                (!containsNotEquals && !containsEquals && !isConditionMet);
    }

    @Override
    protected void addConstraint(MethodExecutionState methodExecutionState, Value oldValue, Value newValue, boolean isConditionMet) {
        // Booleans are asserted directly with !isConditionMet, because a met zero test means the
        // boolean is false. Other types get an equality against int zero that allows type
        // conversion.
        if (oldValue.getValueType().equals("boolean")) {
            methodExecutionState.getSmtSolver().addExpressionCreator(
                    new AssertValueCreator(oldValue, !isConditionMet)
            );
        } else {
            methodExecutionState.getSmtSolver().addExpressionCreator(
                    new EqualityWithConversionCreator(oldValue,
                            ValueCreator.createValueIntZero(),
                            isConditionMet)
            );
        }
    }
}
