/*
 * Models String.replace by building a Z3 replace-all term over the receiver, target and
 * replacement and pairing it with the result value. A char or int target turns both target and
 * replacement into one-character strings, covering replace(char, char); otherwise both are string
 * terms, covering replace(CharSequence, CharSequence).
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.SeqSort;

public class StringReplaceExpressionCreator implements ExpressionCreator {
    private final Value stringValue;
    private final Value targetValue;
    private final Value replacementValue;
    private final Value resultValue;

    public StringReplaceExpressionCreator(final Value stringValue, final Value targetValue,
                                          final Value replacementValue, final Value resultValue) {
        this.stringValue = stringValue;
        this.targetValue = targetValue;
        this.replacementValue = replacementValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(final Z3ContextManager z3ContextManager) {
        // Any missing operand returns false; any NULL operand returns true with no result term,
        // leaving the result free.
        if (stringValue == null || targetValue == null || replacementValue == null) {
            return false;
        }
        if (stringValue.getIxnevioType() == IxnevioType.NULL || targetValue.getIxnevioType() == IxnevioType.NULL ||
                replacementValue.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        Context context = z3ContextManager.getContext();
        Expr<SeqSort<CharSort>> stringExpr1 = z3ContextManager.createStringExpr(stringValue);
        Expr<SeqSort<CharSort>> targetExpression;
        Expr<SeqSort<CharSort>> replacementExpression;
        // Only the target's type picks the branch; the replacement is read as a char whenever the
        // target is one, so the two are expected to match.
        if (TypeUtil.isChar(targetValue.getValueType()) || TypeUtil.isInt(targetValue.getValueType())) {
            // target and replacement are chars
            Expr<CharSort> targetCharExpr = z3ContextManager.createCharExpr(targetValue);
            targetExpression = z3ContextManager.getCharExprManager().createStringExpressionFromCharExpression(targetCharExpr);
            Expr<CharSort> replacementCharExpr = z3ContextManager.createCharExpr(replacementValue);
            replacementExpression = z3ContextManager.getCharExprManager().createStringExpressionFromCharExpression(replacementCharExpr);
        } else {
            targetExpression = z3ContextManager.createStringExpr(targetValue);
            replacementExpression = z3ContextManager.createStringExpr(replacementValue);
        }


        // Java's replace changes every occurrence, Z3's mkReplace only the first. This Z3's Java API
        // has no replace-all term, so str.replace_all is taken from a parsed SMT-LIB formula.
        @SuppressWarnings("unchecked")
        FuncDecl<SeqSort<CharSort>> replaceAll = (FuncDecl<SeqSort<CharSort>>) context.parseSMTLIB2String(
                "(declare-const s String)(assert (= s (str.replace_all s s s)))", null, null, null, null)[0].getArgs()[1].getFuncDecl();
        // The parsed formula's first assertion is (= s (str.replace_all s s s)); getArgs()[1] is
        // its right-hand side, whose declaration is the replace_all function applied here to the
        // real operands. For "aXbX" with target "X" and replacement "Y" this gives "aYbY".
        Expr<SeqSort<CharSort>> stringReplacedExpr = context.mkApp(replaceAll, stringExpr1, targetExpression, replacementExpression);

        z3ContextManager.addResultPairToMap(stringReplacedExpr, resultValue);

        return true;
    }
}
