/*
 * Models a null check on a value. When the checked value is missing or has the NULL type, the copy
 * becomes a NullPointerException value; otherwise the copy mirrors the checked value together with
 * its suggestion listener. The second check reports a non-null-parameter failure to the solver in
 * that same null case, and the third check adds nothing.
 */
package ai.ixnevio.core.smt.z3.expression.creator.objects;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.Model;

public class NullCheckExpressionCreator implements MoreCheckExpressionCreator {

    private final Value value;
    private final Value copy;

    public NullCheckExpressionCreator(Value value, Value copy) {
        this.value = value;
        this.copy = copy;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (value == null || value.getIxnevioType() == IxnevioType.NULL) {
            var exception = new Value(IxnevioType.EXCEPTION, "java.lang.NullPointerException");
            copy.copy(classLoader, exception);
        } else {
            copy.copyWithCopySuggestedListener(classLoader, value);
        }

        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        // Returning true for every instance means the second check runs whether or not the value
        // is null.
        return true;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        if(value == null || value.getIxnevioType() == IxnevioType.NULL){
            z3Solver.reportFailure(ExpressionCreatorFailureReasons.OBJECT_REQUIRE_NON_NULL_PARAMETER_FAILURE);
        }
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {

    }
}
