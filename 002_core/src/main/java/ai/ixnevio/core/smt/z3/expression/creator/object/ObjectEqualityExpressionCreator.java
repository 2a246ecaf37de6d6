/*
 * Sets a boolean result for an object equality check: true when the two operand values are equal
 * by Objects.equals, false when they differ and both are already filled, and otherwise it leaves
 * the result unset and returns false.
 */
package ai.ixnevio.core.smt.z3.expression.creator.object;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.Objects;

public class ObjectEqualityExpressionCreator implements ExpressionCreator {
    private final Value first, second, result;

    public ObjectEqualityExpressionCreator(Value first, Value second, Value result) {
        this.first = first;
        this.second = second;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (Objects.equals(first, second)) {
            result.setContent(RegularContent.create(true));
        } else if (first.isFilled() && second.isFilled()) {
            result.setContent(RegularContent.create(false));
        } else {
            // Neither outcome can be fixed while either side is still unfilled.
            return false;
        }

        return true;
    }

}
