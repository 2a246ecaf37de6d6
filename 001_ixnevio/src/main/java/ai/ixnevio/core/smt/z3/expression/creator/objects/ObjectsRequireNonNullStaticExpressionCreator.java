/*
 * Models Objects.requireNonNull: a missing or NULL-typed argument turns the expected return into a
 * NullPointerException value, and any other argument is copied through as the return. A further
 * check is always requested, and in the second pass the null case is reported to the context
 * manager as a failure reason.
 */
package ai.ixnevio.core.smt.z3.expression.creator.objects;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.Model;

public class ObjectsRequireNonNullStaticExpressionCreator implements MoreCheckExpressionCreator {

    /**
     * The checked argument; a Java null reference and a NULL-typed value are handled alike.
     */
    private final Value parameterValue;
    private final Value valueExpectedToBeReturned;
    public ObjectsRequireNonNullStaticExpressionCreator(final Value parameterValue, final Value valueExpectedToBeReturned) {
        this.parameterValue = parameterValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        if (parameterValue == null || parameterValue.getIxnevioType() == IxnevioType.NULL) {
            final Value exceptionValue = new Value(IxnevioType.EXCEPTION, "java.lang.NullPointerException");
            valueExpectedToBeReturned.copy(exceptionValue);
        } else {
            // A non-null argument is returned unchanged, so the expected return takes over its
            // state and listener.
            valueExpectedToBeReturned.copyWithCopySuggestedListener(parameterValue);
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        // Always true, so the second pass runs even for non-null arguments, though it only acts on
        // the null case.
        return true;
    }

    @Override
    public void addConstraintsForSecondCheck(final Z3ContextManager z3ContextManager, final Model model) {
        if (parameterValue == null || parameterValue.getIxnevioType() == IxnevioType.NULL) {
            z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.OBJECT_REQUIRE_NON_NULL_PARAMETER_FAILURE);
        }
    }

    /**
     * Nothing is added in the third pass.
     */
    @Override
    public void addConstraintsForThirdCheck(final Z3ContextManager z3ContextManager, final Model model) {

    }

}
