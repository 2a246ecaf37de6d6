/*
 * Returns the constant name DefaultBranch whatever the input. It holds no expression and no
 * evaluation flag.
 */
package ai.ixnevio.core.common.expressionhandler;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class DefaultExpressionHandler implements ExpressionHandler {

    @Override
    public String getNamedExpression() {
        return "DefaultBranch";
    }

}
