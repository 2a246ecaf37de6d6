/*
 * Names a double literal by its source text with every dot turned into an underscore, so 1.5
 * becomes 1_5. Other characters, such as an exponent or suffix, stay as they are.
 */
package ai.ixnevio.core.common.expressionhandler;

import com.github.javaparser.ast.expr.DoubleLiteralExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class DoubleLiteralExpressionHandler implements ExpressionHandler {

    private final DoubleLiteralExpr doubleLiteralExpr;

    @Override
    public String getNamedExpression() {
        return doubleLiteralExpr.getValue().replace(".", "_");
    }

}
