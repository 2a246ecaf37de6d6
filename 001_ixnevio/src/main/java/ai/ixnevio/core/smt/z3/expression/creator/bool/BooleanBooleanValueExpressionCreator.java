/*
 * Gives a boolean call's return value the value of a boolean local. When the local already has
 * content, that content is copied straight into the return value. Otherwise create builds Z3
 * boolean expressions for both values and sets a flag telling the caller that the two extra check
 * methods have work to do. Each check method takes a solver model, reads one side's evaluated
 * boolean, and adds equality constraints that pin both the local and the return expression to that
 * boolean for the next solve.
 */
package ai.ixnevio.core.smt.z3.expression.creator.bool;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Sort;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BooleanBooleanValueExpressionCreator implements MoreCheckExpressionCreator {
    /**
     * The source boolean; when it is null, create returns false and produces no result.
     */
    private final Value localValue;
    private final Value returnValue;
    /**
     * Set only on the unfilled path of create; it stays false when the local's content was copied
     * directly.
     */
    private boolean isNecessaryMoreCheck;

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if (localValue == null) {
            return false;
        }

        if (localValue.isFilled()) {
            // A known local needs no solver work: its raw content is wrapped in fresh regular
            // content on the return value.
            returnValue.setContent(RegularContent.create(localValue.getContentValue()));
        } else {
            //create BoolExpr
            z3ContextManager.createBoolExpr(localValue);
            z3ContextManager.createBoolExpr(returnValue);
            isNecessaryMoreCheck = true;
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();
        BoolExpr boolReturnValueExpression = z3ContextManager.createBoolExpr(returnValue);
        // The true argument turns on model completion, so an unconstrained return expression still
        // evaluates to a concrete boolean.
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(boolReturnValueExpression, true);
        Boolean boolReturnValue = (Boolean) z3ContextManager.convertValue(model, valueEvaluatedExpression);
        Value boolReturnValueCopy = ExpressionCreatorUtil.copyValue(returnValue, boolReturnValue);
        z3ContextManager.addConstraint(context.mkEq(boolReturnValueExpression, z3ContextManager.createBoolExpr(boolReturnValueCopy)));

        BoolExpr localValueExpression = z3ContextManager.createBoolExpr(localValue);
        // The local's copy takes the return's boolean rather than its own, which keeps the two
        // sides equal in the next solve.
        Value newLocalValue = ExpressionCreatorUtil.copyValue(localValue, boolReturnValue);
        z3ContextManager.addConstraint(context.mkEq(localValueExpression, z3ContextManager.createBoolExpr(newLocalValue)));
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();
        BoolExpr boolExprForLocal = z3ContextManager.createBoolExpr(localValue);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(boolExprForLocal, true);
        Boolean boolLocalValue = (Boolean) z3ContextManager.convertValue(model, valueEvaluatedExpression);
        Value localValueCopy = ExpressionCreatorUtil.copyValue(localValue, boolLocalValue);
        z3ContextManager.addConstraint(context.mkEq(boolExprForLocal, z3ContextManager.createBoolExpr(localValueCopy)));

        BoolExpr boolReturnValueExpression = z3ContextManager.createBoolExpr(returnValue);
        Value newReturnValue = ExpressionCreatorUtil.copyValue(returnValue, boolLocalValue);
        BoolExpr boolReturnValueNewExpression = z3ContextManager.createBoolExpr(newReturnValue);
        z3ContextManager.addConstraint(context.mkEq(boolReturnValueExpression, boolReturnValueNewExpression));
    }
}
