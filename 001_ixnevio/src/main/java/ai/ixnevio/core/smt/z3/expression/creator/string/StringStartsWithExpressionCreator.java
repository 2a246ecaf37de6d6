/*
 * Models String.startsWith with an optional offset. When all operands are concrete the result is
 * computed in Java. Otherwise the solver gets a boolean that holds when the prefix equals the part
 * of the string that starts at the offset and is as long as the prefix.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

public class StringStartsWithExpressionCreator implements ExpressionCreator
{
    private final Value stringValue;
    private final Value stringValue2;
    /**
     * May be null, which stands for the one-argument startsWith and an offset of 0.
     */
    private final Value fromIndexValue;
    private final Value resultValue;


    public StringStartsWithExpressionCreator(Value stringValue, Value stringValue2, Value fromIndexValue, Value resultValue ){
        this.stringValue = stringValue;
        this.stringValue2 = stringValue2;
        this.fromIndexValue = fromIndexValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        // A missing string gives false. A string known to be null gives true and adds nothing.
        if( stringValue == null || stringValue2 == null ){
            return false;
        }

        if(stringValue.getIxnevioType() == IxnevioType.NULL || stringValue2.getIxnevioType() == IxnevioType.NULL ){
            return true;
        }

        // Both strings and any offset concrete: Java decides. A null content gives false, as does
        // an offset outside 0..length.
        if( stringValue.isFilled() && stringValue2.isFilled() && (fromIndexValue == null || fromIndexValue.isFilled()) ){
            int starts = 0;

             // Example: for "hello" with the prefix "ll", offset 2 gives true and offset 3 gives
             // false.
             if(fromIndexValue != null){
                 starts = InstructionHandlerUtil.getIntegerFromContentValue(fromIndexValue.getContentValue());
             }
              String string = (String) stringValue.getContentValue();
              String prefix = (String) stringValue2.getContentValue();

            resultValue.setContent(RegularContent.create(string != null && prefix != null && string.startsWith(prefix, starts)));

        }
        else{
             Context context = z3ContextManager.getContext();
            Expr<SeqSort<CharSort>> strExpr1 = z3ContextManager.createStringExpr( stringValue);
            Expr<SeqSort<CharSort>> strExpr2 = z3ContextManager.createStringExpr( stringValue2);

            IntNum zeroExpression = context.mkInt( 0);

            // Without an offset value the constant 0 is used, and no range constraints are added.
            IntExpr intExprFrom =  fromIndexValue == null ? zeroExpression :
                    z3ContextManager.createIntExpr(fromIndexValue);

            // A symbolic offset is kept within 0..length of the string.
            if( fromIndexValue != null ){
                z3ContextManager.addConstraint(context.mkGe( intExprFrom, zeroExpression ));
                z3ContextManager.addConstraint(context.mkLe( intExprFrom, context.mkLength( strExpr1 ) ));
            }

            // Z3's extract returns only what is left when offset plus length runs past the end, so
            // a prefix longer than the rest never matches. For example, "abc" at offset 1 with
            // "bcd" extracts "bc".
            ArithExpr<IntSort> lenToExtract = context.mkLength(strExpr2);
            final Expr<SeqSort<CharSort>> newStringExpr1 = context.mkExtract(strExpr1, intExprFrom, lenToExtract);



            BoolExpr  boolExpr = context.mkEq( strExpr2, newStringExpr1 );


            // The equality is not asserted here. It is passed to the context manager paired with
            // resultValue.
            z3ContextManager.addResultPairToMap(boolExpr,resultValue);
        }
        return true;
    }
}
