/*
 * Models Optional.isPresent and Optional.isEmpty in one creator chosen by TYPE. When the
 * optional's content is known, the boolean result is computed directly; otherwise the return
 * becomes a Z3 boolean left to the solver and a further check is requested. In the second check
 * the model's value for the return is pinned with an equality constraint, and the optional's
 * content is set to agree: empty with a null item, or present with a fresh item. create must run
 * first, since it sets the flag that isNecessaryMoreCheck reports.
 */
package ai.ixnevio.core.smt.z3.expression.creator.optional;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Sort;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class OptionalIsPresentOrEmptyExpressionCreator implements MoreCheckExpressionCreator {

    private final Value optionalValue;
    private final Value returnValue;
    private final TYPE type;
    /**
     * Set only when create leaves the result symbolic; stays false otherwise.
     */
    private boolean isNecessaryMoreCheck;

    public enum TYPE {
        IS_PRESENT, IS_EMPTY
    }

    public OptionalIsPresentOrEmptyExpressionCreator(final Value optionalValue, final Value returnValue, final TYPE type) {
        this.optionalValue = optionalValue;
        this.returnValue = returnValue;
        this.type = type;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        if (optionalValue == null) {
            return false;
        }

        if (optionalValue.getContent() != null) {
            final OptionalContent optionalContent = (OptionalContent) optionalValue.getContent();
            // Example: a NULL item with IS_EMPTY gives true and with IS_PRESENT gives false; a
            // non-NULL item gives the reverse.
            final boolean result = optionalContent.getValue().getIxnevioType() == IxnevioType.NULL ? type == TYPE.IS_EMPTY : type == TYPE.IS_PRESENT;
            returnValue.setContent(RegularContent.create(result));
        } else {
            // Without content presence is unknown, so the return is left to the solver and settled
            // in the second check.
            z3ContextManager.createExpressionForValue(returnValue);
            isNecessaryMoreCheck = true;
        }

        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(final Z3ContextManager z3ContextManager, final Model model) {
        final Context context = z3ContextManager.getContext();
        final Expr<? extends Sort> expressionForReturn = z3ContextManager.createExpressionForValue(returnValue);
        // Model completion is on, so an unconstrained return still evaluates to a concrete
        // boolean.
        final Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForReturn, true);
        final Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);

        // The cast assumes the converted model value of the boolean return is a Boolean.
        final Boolean valueReturnedTyped = (Boolean) valueReturned;

        // Fix the return value to the one evaluated by the model
        final Value returnValueCopy = ExpressionCreatorUtil.copyValue(returnValue, valueReturnedTyped);

        // Pinning the return to the model's value keeps later solving consistent with the content
        // set below.
        z3ContextManager.addConstraint(context.mkEq(expressionForReturn, z3ContextManager.createBoolExpr(returnValueCopy)));

        // Set the optional's content to match the evaluated result

        final ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(optionalValue.getGenericValueType());

        // Example: IS_PRESENT evaluated false, or IS_EMPTY evaluated true, means empty; in the
        // present case content that already exists is left as is.
        if ((!valueReturnedTyped && type == TYPE.IS_PRESENT) || (valueReturnedTyped && type == TYPE.IS_EMPTY)) {
            final Value nullValue = Value.builder().ixnevioType(IxnevioType.NULL).valueType(typePair.getLeft()).genericValueType(typePair.getRight()).build();
            optionalValue.setContent(OptionalContent.create(nullValue));
        } else if (optionalValue.getContent() == null){
            // Present optional: add an item value without content
            final Value value = Value.builder()
                    .ixnevioType(IxnevioType.getIxnevioType(typePair.getLeft()))
                    .valueType(typePair.getLeft())
                    .genericValueType(typePair.getRight())
                    .uuid(optionalValue.getUuid() + "-value")
                    .build();
            optionalValue.setContent(OptionalContent.create(value));
        }
    }

    @Override
    public void addConstraintsForThirdCheck(final Z3ContextManager z3ContextManager, final Model model) {
        //nothing to do here
    }
}
