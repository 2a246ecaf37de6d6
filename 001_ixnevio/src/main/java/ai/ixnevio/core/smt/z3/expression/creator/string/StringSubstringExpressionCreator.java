/*
 * Models String.substring with one or two indexes by extracting from the string expression, for
 * concrete and unknown operands alike. It also restricts the indexes to the range in which
 * substring returns a value.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.SeqSort;

public class StringSubstringExpressionCreator implements ExpressionCreator
{
    private final Value stringValue;
    private final Value beginIndexValue;
    private final Value endIndexValue;
    private final Value resultValue;

    public StringSubstringExpressionCreator(Value stringValue, Value beginIndexValue, Value endIndexValue,Value resultValue ){
        this.stringValue = stringValue;
        this.beginIndexValue = beginIndexValue;
        this.endIndexValue = endIndexValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A missing string or begin index gives false. A string known to be null gives true and
        // adds nothing.
        if( stringValue == null || beginIndexValue == null ){
            return false;
        }

        if( stringValue.getIxnevioType() == IxnevioType.NULL ){
            return true;
        }

        final Expr<SeqSort<CharSort>> strExpr1 = z3ContextManager.createStringExpr(stringValue);
        final IntExpr intExprBegin = z3ContextManager.createIntExpr(beginIndexValue);
        // Without an end index the end is the string's length, as in the one-argument substring,
        // and no constraint is added for it.
        final IntExpr intExprEnd = endIndexValue == null ? z3ContextManager.getContext().mkLength(strExpr1) :
                                        z3ContextManager.createIntExpr(endIndexValue);


        // The begin index is restricted to 0 <= begin <= length; a begin equal to the length
        // yields an empty string.
        z3ContextManager.addConstraint( z3ContextManager.getContext().mkGe( intExprBegin, z3ContextManager.getContext().mkInt( 0 ) ));
        z3ContextManager.addConstraint( z3ContextManager.getContext().mkLe( intExprBegin, z3ContextManager.getContext().mkLength( strExpr1 ) ));


        // An explicit end must lie between begin and the length, so end - begin below is never
        // negative.
        if( endIndexValue != null ){
            z3ContextManager.addConstraint( z3ContextManager.getContext().mkGe( intExprEnd, intExprBegin ));
            z3ContextManager.addConstraint( z3ContextManager.getContext().mkLe( intExprEnd, z3ContextManager.getContext().mkLength( strExpr1 ) ));

        }

        // Example: "hello" with begin 1 and end 3 extracts 2 characters from index 1, giving "el".
        final ArithExpr<IntSort> lenToExtract = z3ContextManager.getContext().mkSub(intExprEnd, intExprBegin);

        final SeqExpr<CharSort> extractExpr = z3ContextManager.getContext().mkExtract(strExpr1, intExprBegin, lenToExtract);

        // The extract expression is passed with resultValue to the context manager and is not
        // asserted here.
        z3ContextManager.addResultPairToMap(extractExpr,resultValue);
        return true;
    }
}
