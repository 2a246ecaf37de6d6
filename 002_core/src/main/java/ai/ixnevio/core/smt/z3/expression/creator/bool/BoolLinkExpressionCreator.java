/*
 * Links two boolean values so that the right one takes the left one's value. When the left is
 * filled, its content is copied to the right at once. Otherwise both values get boolean
 * expressions in the solver and the link is enforced in later checks. The second check pins both
 * sides to the value the model gives the right expression. The third check pins both sides to the
 * value the model gives the left expression.
 */
package ai.ixnevio.core.smt.z3.expression.creator.bool;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Model;

public class BoolLinkExpressionCreator implements MoreCheckExpressionCreator {

    private final Value leftValue;
    private final Value rightValue;
    /**
     * This is true only when create could not copy a concrete value.
     */
    private boolean needsSecondCheck;

    public BoolLinkExpressionCreator(Value leftValue, Value rightValue) {

        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
    	if (leftValue==null) {
    		return false;
    	}
        if (this.leftValue.isFilled()) {
            rightValue.setContent(RegularContent.create(this.leftValue.getContentValue()));
        } else {
            // The returned expressions are unused; these two calls matter only for what they do
            // inside the solver.
            solver.getBoolExpr(this.leftValue);
            solver.getBoolExpr(this.rightValue);
            needsSecondCheck = true;
        }
        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return needsSecondCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        var context = solver.getContext();

        var rightExpr = solver.getBoolExpr(this.rightValue);
        // Evaluating with model completion set to true makes Z3 produce a concrete value even for
        // an unconstrained expression.
        Boolean runtimeValue = (Boolean) solver.evaluateExpr(model, model.evaluate(rightExpr, true));
        // Both sides are given the same runtime value; for example, if the model says true, both
        // expressions are asserted equal to true.
        Value rightContent = ExpressionCreatorUtil.withRegularContent(this.rightValue, runtimeValue);
        Value leftContent = ExpressionCreatorUtil.withRegularContent(this.leftValue, runtimeValue);
        solver.addAssertion(context.mkEq(rightExpr, solver.getBoolExpr(rightContent)));
        solver.addAssertion(context.mkEq(solver.getBoolExpr(this.leftValue), solver.getBoolExpr(leftContent)));
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
        var context = solver.getContext();

        var leftExpr = solver.getBoolExpr(this.leftValue);
        // This mirrors the second check, but the left expression supplies the value both sides are
        // pinned to.
        Boolean runtimeValue = (Boolean) solver.evaluateExpr(model, model.evaluate(leftExpr, true));
        Value leftContent = ExpressionCreatorUtil.withRegularContent(this.leftValue, runtimeValue);
        Value rightContent = ExpressionCreatorUtil.withRegularContent(this.rightValue, runtimeValue);
        solver.addAssertion(context.mkEq(leftExpr, solver.getBoolExpr(leftContent)));
        solver.addAssertion(context.mkEq(solver.getBoolExpr(this.rightValue), solver.getBoolExpr(rightContent)));
    }
}
