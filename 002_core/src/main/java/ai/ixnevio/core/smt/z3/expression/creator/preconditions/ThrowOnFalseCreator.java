/*
 * Turns a concrete boolean condition into an outcome: when the condition holds false, the target
 * receives a placeholder exception value naming IllegalStateException, and when it holds true
 * nothing changes. No solver assertion is added.
 */
package ai.ixnevio.core.smt.z3.expression.creator.preconditions;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

public class ThrowOnFalseCreator implements ExpressionCreator {
    private final Value condition;
    private final Value target;

    public ThrowOnFalseCreator(Value condition, Value target) {
        this.condition = condition;
        this.target = target;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        // Reports failure when the condition is absent, unfilled or not a Boolean, so the caller
        // knows no outcome was decided.
        if (this.condition == null || !this.condition.isFilled() || !(condition.getContentValue() instanceof Boolean)) {
            return false;
        }

        if (Boolean.FALSE.equals(this.condition.getContentValue())) {
            Value fictiveException = new Value(IxnevioType.EXCEPTION, IllegalStateException.class.getName());
            target.copy(classLoader, fictiveException);
        }
        return true;
    }
}
