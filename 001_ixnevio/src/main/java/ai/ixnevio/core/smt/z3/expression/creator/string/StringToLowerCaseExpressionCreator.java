/*
 * Models String.toLowerCase and toUpperCase, with the direction set by the enum passed in. A
 * concrete input is converted in Java at once, while an unknown input gets a string expression and
 * the flag for more passes. The second pass fixes the input to its model value and the result to
 * that value converted. The third pass starts from the result in the model instead: it puts the
 * result in the target case and constrains the input to the opposite case of that result.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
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

public class StringToLowerCaseExpressionCreator implements MoreCheckExpressionCreator
{
    private final Value stringValue;
    private final Value resultValue;
    private final CHANGE_CASE_TYPE type;
    /**
     * True only after create takes the symbolic branch.
     */
    private boolean isNecessaryMoreCheck;
    public enum CHANGE_CASE_TYPE {TO_LOWER_CASE, TO_UPPER_CASE}

    public StringToLowerCaseExpressionCreator(Value stringValue, Value resultValue, CHANGE_CASE_TYPE type){
        this.stringValue = stringValue;
        this.resultValue = resultValue;
        this.type = type;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A missing input gives false. An input known to be null gives true and adds nothing.
        if( stringValue == null ){
            return false;
        }
        if( stringValue.getIxnevioType() == IxnevioType.NULL ){
            return true;
        }



        // Concrete input: "AbC" gives "abc" for TO_LOWER_CASE and "ABC" for TO_UPPER_CASE.
        if( stringValue.isFilled() ){
            String string = (String) stringValue.getContentValue();
            if( type == CHANGE_CASE_TYPE.TO_LOWER_CASE ){
                resultValue.setContent( RegularContent.create(string.toLowerCase()));
            }else{
                resultValue.setContent( RegularContent.create(string.toUpperCase()));
            }
        }
        else {
            // Only the input gets an expression here. The result's expression is first requested
            // in the second pass.
            z3ContextManager.createStringExpr(stringValue);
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
        // The input is read from the model with completion and pinned to that value, so the
        // conversion computed below agrees with the next model.
        Expr<SeqSort<CharSort>> stringValueExpression = z3ContextManager.createStringExpr(stringValue);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(stringValueExpression, true);
        String stringOriginalValue = (String) z3ContextManager.convertValue(model, valueEvaluatedExpression);
        Value stringValueCopy = ExpressionCreatorUtil.copyValue(stringValue, stringOriginalValue);
        z3ContextManager.addConstraint(context.mkEq(stringValueExpression, z3ContextManager.createStringExpr(stringValueCopy)));

        Expr<? extends Sort> returnExpression = z3ContextManager.createExpressionForValue( resultValue);
        // The upper-case form is the default and is replaced for TO_LOWER_CASE.
        String newReturnString = stringOriginalValue.toUpperCase() ;

        if( type == CHANGE_CASE_TYPE.TO_LOWER_CASE ){
            newReturnString = stringOriginalValue.toLowerCase() ;
        }
        // The result expression is constrained to a copy of resultValue holding the converted
        // string. For example, input "Ab" under TO_LOWER_CASE pins the result to "ab".
        Value newReturnValue = ExpressionCreatorUtil.copyValue(resultValue, newReturnString);
        z3ContextManager.addConstraint(context.mkEq(returnExpression, z3ContextManager.createStringExpr(newReturnValue)));
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();

        // Starting from the result: a model result "aB" under TO_LOWER_CASE is pinned to "ab".
        Expr<SeqSort<CharSort>> stringExprForReturn = z3ContextManager.createStringExpr(resultValue);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(stringExprForReturn, true);
        Object valueReturned = z3ContextManager.convertValue(model, valueEvaluatedExpression);

        String valueReturnedTyped = (String) valueReturned;
        if( type == CHANGE_CASE_TYPE.TO_LOWER_CASE ) {
            valueReturnedTyped = valueReturnedTyped.toLowerCase();
        } else {
            valueReturnedTyped = valueReturnedTyped.toUpperCase();
        }
        Value returnValueCopy = ExpressionCreatorUtil.copyValue( resultValue, valueReturnedTyped);
        z3ContextManager.addConstraint(context.mkEq(stringExprForReturn, z3ContextManager.createStringExpr(returnValueCopy)));


        Expr<SeqSort<CharSort>> stringValueExpression = z3ContextManager.createStringExpr(stringValue);
        // The input is pinned to the opposite case of the pinned result, "AB" in that example,
        // which converts back to "ab".
        String valueReturnedChangedCase = valueReturnedTyped.toLowerCase();
        if( type == CHANGE_CASE_TYPE.TO_LOWER_CASE ) {
            valueReturnedChangedCase = valueReturnedTyped.toUpperCase();
        }

        Value newOriginalValue = ExpressionCreatorUtil.copyValue( stringValue, valueReturnedChangedCase);
        Expr<SeqSort<CharSort>> stringValueNewExpression = z3ContextManager.createStringExpr(newOriginalValue);
        z3ContextManager.addConstraint(context.mkEq(stringValueExpression, stringValueNewExpression));
    }
}
