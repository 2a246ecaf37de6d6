/*
 * Models String.trim. A concrete input is trimmed in Java, while an unknown input and the result
 * get string expressions and the flag for more passes. Both later passes build a pair that trim
 * maps onto each other: the input is a string plus one trailing space, and the result is that
 * string trimmed. The second pass takes the string from the input in the model, and the third
 * takes it from the result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

public class StringTrimExpressionCreator implements MoreCheckExpressionCreator {
    private final Value stringValue;
    private final Value resultValue;
    /**
     * True only after create takes the symbolic branch.
     */
    private boolean isNecessaryMoreCheck;

    public StringTrimExpressionCreator(Value stringValue, Value resultValue) {
        this.stringValue = stringValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A missing input gives true with nothing added.
        if( stringValue == null ){
            return true;
        }

        // Concrete input: "  ab " becomes "ab".
        if( stringValue.isFilled() ){
            String string = (String) stringValue.getContentValue();
            resultValue.setContent( RegularContent.create(string.trim()));
        }
        else {
            z3ContextManager.createStringExpr( stringValue);
            z3ContextManager.createStringExprForReturn( resultValue);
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
        Expr<SeqSort<CharSort>> stringValueExpression = z3ContextManager.createStringExpr(stringValue);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(stringValueExpression, true);
        String stringOriginalValue = (String) z3ContextManager.convertValue(model, valueEvaluatedExpression);
        // The input is pinned to its model value plus one space. A model input " a" pins the input
        // to " a " and, below, the result to "a", which is what trim gives for " a ".
        Value stringValueCopy = ExpressionCreatorUtil.copyValue(stringValue, stringOriginalValue + " ");
        z3ContextManager.addConstraint(context.mkEq(stringValueExpression, z3ContextManager.createStringExpr(stringValueCopy)));

        Expr<SeqSort<CharSort>> returnExpression = z3ContextManager.createStringExprForReturn( resultValue);
        String newReturnString = stringOriginalValue.trim() ;
        Value newReturnValue = ExpressionCreatorUtil.copyValue( resultValue, newReturnString);
        z3ContextManager.addConstraint(context.mkEq(returnExpression, z3ContextManager.createStringExpr(newReturnValue)));
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();

        Expr<SeqSort<CharSort>> stringExprForReturn = z3ContextManager.createStringExprForReturn(resultValue);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(stringExprForReturn, true);
        String valueReturnedStr = (String) z3ContextManager.convertValue(model, valueEvaluatedExpression);
        // The result is read from the model and pinned to its trimmed form. A model result "x " is
        // pinned to "x".
        Value returnValueCopy = ExpressionCreatorUtil.copyValue( resultValue, valueReturnedStr.trim());
        z3ContextManager.addConstraint(context.mkEq(stringExprForReturn, z3ContextManager.createStringExpr(returnValueCopy)));

        Expr<SeqSort<CharSort>> stringValueExpression = z3ContextManager.createStringExpr(stringValue);
        // The input is pinned to the untrimmed model result plus a space, "x  " in that example,
        // which trims to "x".
        Value newOriginalValue = ExpressionCreatorUtil.copyValue(stringValue, valueReturnedStr + " ");
        Expr<SeqSort<CharSort>> stringValueNewExpression = z3ContextManager.createStringExpr(newOriginalValue);
        z3ContextManager.addConstraint(context.mkEq(stringValueExpression, stringValueNewExpression));
    }
}
