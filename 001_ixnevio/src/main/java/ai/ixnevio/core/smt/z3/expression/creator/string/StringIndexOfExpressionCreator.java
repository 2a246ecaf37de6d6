/*
 * Models String.indexOf for the Z3 solver: the receiver and the searched value become string
 * terms, an optional start index becomes an integer term, and the Z3 index-of term is paired with
 * the result value through addResultPairToMap. A char or int argument is turned into a
 * one-character string, so indexOf(char) and indexOf(String) share one path.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.SeqSort;

public class StringIndexOfExpressionCreator implements ExpressionCreator {
    private final Value value1;
    private final Value value2;
    private final Value fromIndexValue;
    private final Value resultValue;

    public StringIndexOfExpressionCreator(final Value value1, final Value value2, final Value fromIndexValue,
                                          final Value resultValue) {
        this.value1 = value1;
        this.value2 = value2;
        this.fromIndexValue = fromIndexValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        if (value1 == null || value2 == null) {
            return false;
        }
        if (value1.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        Context context = z3ContextManager.getContext();
        Expr<SeqSort<CharSort>> stringExpr1 = z3ContextManager.createStringExpr(value1);
        Expr<SeqSort<CharSort>> stringExpr2;
        if (TypeUtil.isInt(value2.getValueType())) {
            // an int argument is the code point of the searched char
            value2.setValueType("char");
            if (value2.isFilled()) {
                InstructionHandlerUtil.treatIntegerConversionReturnedValue(value2);
            }
        }
        if (TypeUtil.isChar(value2.getValueType())) {
            Expr<CharSort> charExpr = z3ContextManager.createCharExpr(value2);
            stringExpr2 = z3ContextManager.getCharExprManager().createStringExpressionFromCharExpression(charExpr);
        } else {
            stringExpr2 = z3ContextManager.createStringExpr(value2);
        }
        // Without a start index the search begins at 0, matching indexOf with one argument.
        IntNum zeroExpression = z3ContextManager.getContext().mkInt(0);
        IntExpr intExprFrom = fromIndexValue == null ? zeroExpression :
                z3ContextManager.createIntExpr(fromIndexValue);
        if (fromIndexValue != null) {
            // the start index is >= 0 and <= string.length
            z3ContextManager.addConstraint(z3ContextManager.getContext().mkGe(intExprFrom, zeroExpression));
            z3ContextManager.addConstraint(z3ContextManager.getContext().mkLe(intExprFrom,
                    z3ContextManager.getContext().mkLength(stringExpr1)));
        }
        // Z3's index-of yields -1 when the needle is missing; for example "abcab" searched for "b"
        // gives 4 from start 2 and 1 from start 0.
        IntExpr intExpr = context.mkIndexOf(stringExpr1, stringExpr2, intExprFrom);
        z3ContextManager.addResultPairToMap(intExpr, resultValue);
        return true;
    }
}
