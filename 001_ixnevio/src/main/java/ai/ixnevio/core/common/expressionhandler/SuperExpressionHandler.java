/*
 * Names a super expression by capitalizing its printed source form. No outcome flag is kept, so
 * both branches produce the same fragment.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.SuperExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@EqualsAndHashCode
public class SuperExpressionHandler implements ExpressionHandler {

    private final SuperExpr superExpr;
    @Override
    public String getNamedExpression() {
        return StringUtils.capitalize(superExpr.toString());
    }


}
