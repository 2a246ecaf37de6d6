/*
 * Typed wrapper over a raw native Z3 handle of character sort, built by CharExprManager.
 */
package ai.ixnevio.core.smt.z3.expression.character;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

class CharExpr extends Expr<CharSort> {

    protected CharExpr(Context ctx, long obj) {
        super(ctx, obj);
    }
}
