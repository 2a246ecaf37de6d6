/*
 * Models Java's String.trim for the Z3 solver. A concrete input is trimmed directly and stored as
 * the trimmed value's content. An unknown input only gets solver symbols and sets the flag read by
 * isNecessaryMoreCheck. The later checks take a string from the model, trim it in Java and assert
 * concrete values for both the input and the result, rather than encoding trimming as a solver
 * formula.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

public class TrimCreator implements MoreCheckExpressionCreator {

    private final Value input;
    private final Value trimmed;
    private boolean moreCheckNeeded;

    public TrimCreator(Value input, Value trimmed) {
        this.input = input;
        this.trimmed = trimmed;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        // A missing input adds no constraint and still reports success.
        if (input == null) {
            return true;
        }
        if (input.isFilled()) {
            String inputVal = (String) input.getContentValue();
            trimmed.setContent(RegularContent.create(inputVal.trim()));
        } else {
            z3Solver.getStringExpr(input);
            z3Solver.getStringExprWithoutLength(trimmed);
            moreCheckNeeded = true;
        }

        return true;
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return moreCheckNeeded;
    }

    @Override
    public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        Context ctx = z3Solver.getContext();

        Expr inputExpr = z3Solver.getStringExpr(input);
        String inputResultValue = (String) z3Solver.evaluateExpr(model, model.evaluate(inputExpr, true));
        // The input is fixed to the model's string plus one trailing space, and the result to the
        // model's string trimmed; for example, the model string "ab" gives the input "ab " and the
        // trimmed value "ab".
        z3Solver.addAssertion(ctx.mkEq(inputExpr, z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(input, inputResultValue + " "))));

        Expr trimExpr = z3Solver.getStringExprWithoutLength(trimmed);
        String trimStr = inputResultValue.trim();
        z3Solver.addAssertion(ctx.mkEq(trimExpr, z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(trimmed, trimStr))));
    }

    @Override
    public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver z3Solver, Model model) {
        Context ctx = z3Solver.getContext();

        Expr trimExpr = z3Solver.getStringExprWithoutLength(trimmed);
        String trimResultValue = (String) z3Solver.evaluateExpr(model, model.evaluate(trimExpr, true));
        // Here the result's model value drives both sides: the trimmed value is fixed to that
        // value trimmed, and the input to the untrimmed value plus a space, so " x" gives the
        // trimmed value "x" and the input " x ".
        z3Solver.addAssertion(ctx.mkEq(trimExpr, z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(trimmed, trimResultValue.trim()))));

        Expr inputExpr = z3Solver.getStringExpr(input);
        String inputStr = trimResultValue;
        z3Solver.addAssertion(ctx.mkEq(inputExpr, z3Solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(input, inputStr + " "))));
    }
}
