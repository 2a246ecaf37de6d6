/*
 * Encodes Java's String.replace for the Z3 solver by binding the result to str.replace_all applied
 * to the source, target and replacement expressions. A missing argument makes create return false,
 * while an argument of NULL type adds no constraint and returns true. A target typed char or int
 * selects the character form, in which both the target and the replacement are read as characters
 * and converted to strings.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;

public class StringReplaceCreator implements ExpressionCreator {

    private final Value source;
    private final Value target;
    private final Value replacement;
    private final Value result;

    public StringReplaceCreator(Value source, Value target, Value replacement, Value result) {
        this.source = source;
        this.target = target;
        this.replacement = replacement;
        this.result = result;
    }

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver z3Solver) {
        if (source == null || target == null || replacement == null) {
            return false;
        }
        if (source.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        if (target.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }
        if (replacement.getIxnevioType() == IxnevioType.NULL) {
            return true;
        }

        Context ctx = z3Solver.getContext();

        Expr sourceExpr = z3Solver.getStringExpr(source);

        Expr targetExpr;
        Expr replacementExpr;
        // Only the target's type picks the branch, and the replacement is read the same way as the
        // target.
        if (TypeUtil.isChar(target.getValueType()) || TypeUtil.isInt(target.getValueType())) {
            // char arguments are turned into one-character strings
            targetExpr = z3Solver.getCharExpr(target);
            targetExpr = z3Solver.getCharacterHelper().toStringExpr(targetExpr);
            replacementExpr = z3Solver.getCharExpr(replacement);
            replacementExpr = z3Solver.getCharacterHelper().toStringExpr(replacementExpr);
        } else {
            targetExpr = z3Solver.getStringExpr(target);
            replacementExpr = z3Solver.getStringExpr(replacement);
        }

        // Java's replace changes every occurrence, mkReplace only the first. The project's Z3 Java
        // API (4.14.1) has no mkReplaceAll, so str.replace_all is taken from a parsed SMT-LIB formula.
        FuncDecl replaceAll = ctx.parseSMTLIB2String(
                "(declare-const s String)(assert (= s (str.replace_all s s s)))", null, null, null, null)[0].getArgs()[1].getFuncDecl();
        z3Solver.assignExpression(ctx.mkApp(replaceAll, sourceExpr, targetExpr, replacementExpr), result);
        return true;
    }

}
