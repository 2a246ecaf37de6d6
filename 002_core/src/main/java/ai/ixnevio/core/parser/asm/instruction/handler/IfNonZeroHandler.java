/*
 * Handles a jump on a non-zero value. Booleans are asserted directly, and other values are tested
 * for equality with an int zero, the test being negated when the jump is taken. In the source
 * text, "!=" matches a taken jump, "==" matches a fall-through, and an expression with neither
 * operator matches a taken jump.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.AssertValueCreator;
import ai.ixnevio.core.smt.z3.expression.creator.EqualityWithConversionCreator;

public class IfNonZeroHandler extends AbstractBranchHandler {

    @Override
    protected boolean isConditionMet(Value value1, Value value2) {
        // A Boolean decides directly. A Character, Byte or Short is compared by its numeric value.
        // Otherwise only content equal to Integer 0 counts as zero.
        if (value1.getContentValue() instanceof Boolean b) {
            return b;
        } else if (value1.getContentValue() instanceof Character c) {
            return c != 0;
        } else if (value1.getContentValue() instanceof Byte || value1.getContentValue() instanceof Short) {
            return ((Number) value1.getContentValue()).intValue() != 0;
        } else {
            // Equality with Integer 0 depends on type, so a Long 0L or a Double 0.0 counts as
            // non-zero here.
            return !Integer.valueOf(0).equals(value1.getContentValue());
        }
    }

    @Override
    protected boolean expressionMatches(boolean isCaseOfGoto,String exp) {
        boolean isNotEqual = exp.contains("!=");
        boolean isEqual = exp.contains("==");
        // A bare condition such as "flag" has no operator, so it matches only when the jump is
        // taken.
        return isNotEqual && isCaseOfGoto ||
                isEqual && !isCaseOfGoto||
                !isNotEqual && !isEqual && isCaseOfGoto;
    }

    @Override
    protected void addConstraint(MethodExecutionState state, Value value1, Value value2, boolean isCaseOfGoto) {
        // The value's type name decides the constraint: "boolean" gets a direct assertion; any
        // other type gets an equality with zero that is negated for a taken jump.
        if (value1.getValueType().equals("boolean")) {
            state.getSmtSolver().addExpression(new AssertValueCreator(value1, isCaseOfGoto));
        } else {
            state.getSmtSolver().addExpression(new EqualityWithConversionCreator(value1,
                    ValueCreator.createValueIntZero(), !isCaseOfGoto));
        }
    }
}
