/*
 * Builds and inspects Z3 character-sort expressions on one Context, using native calls where the
 * Java API offers no typed helper.
 */
package ai.ixnevio.core.smt.z3.expression.character;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Native;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;
import com.microsoft.z3.enumerations.Z3_sort_kind;

import org.apache.commons.lang3.StringUtils;

public class CharExprManager {

    private final Context ctx;

    public CharExprManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Wraps the native character literal for a code point in CharExpr; for example, 65 yields the
     * constant for 'A'.
     */
    public Expr<CharSort> makeConst(int i) {
        return new CharExpr(this.ctx, Native.mkChar(ctx.nCtx(), i));
    }

    /**
     * Null, empty or whitespace-only names return null instead of declaring a constant.
     */
    public Expr<CharSort> makeVariable(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        return this.ctx.mkConst(name, ctx.mkCharSort());
    }

    /**
     * Reads the sort kind of the expression's native sort and compares it with the char sort kind.
     */
    public boolean isCharSort(Expr<? extends Sort> expr) {
        long obj = ctx.unwrapAST(expr);
        return Native.getSortKind(ctx.nCtx(), Native.getSort(ctx.nCtx(), obj)) == Z3_sort_kind.Z3_CHAR_SORT.toInt();
    }

    public Expr<SeqSort<CharSort>> createStringExpressionFromCharExpression(final Expr<CharSort> charExpr) {
        return this.ctx.mkUnit(charExpr);
    }

    public Character convertValue(Expr<? extends Sort> exprValue) {
        String charString = exprValue.toString();
        // Char constants print as "(_ Char <code point>)"; strip the wrapper to get the code point
        final String charPrefix = "(_ Char ";
        if (charString.startsWith(charPrefix)) {
            // For example, "(_ Char 97)" becomes "97", which converts to 'a'. Text that is not
            // numeric makes parseInt throw, and code points above 0xFFFF keep only the first char.
            charString = charString.substring(charPrefix.length(), charString.length() - 1);
        }
        return Character.toChars(Integer.parseInt(charString))[0];
    }

    /**
     * Matches a fully qualified class name against CharExpr, which cannot be referenced outside
     * this package.
     */
    public static boolean isCharExprType(final String classType) {
        return CharExpr.class.getName().equals(classType);
    }
}
