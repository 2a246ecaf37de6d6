/*
 * Names a this expression by capitalizing its printed source form, giving This for a plain this.
 * Both branch outcomes produce the same fragment.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.ThisExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@EqualsAndHashCode
public class ThisExpressionHandler implements ExpressionHandler {
    private final ThisExpr thisExpr;

    @Override
    public String getNamedExpression() {
        return StringUtils.capitalize(thisExpr.toString());
    }

}
