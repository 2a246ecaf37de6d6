/*
 * Turns a bare name expression into a capitalized name fragment that reflects whether the true or
 * the false outcome of a branch is being named.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.BranchingExpressionMethods;

import com.github.javaparser.ast.expr.NameExpr;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@EqualsAndHashCode
public class NameExpressionHandler implements ExpressionHandler {
    private final NameExpr nameExpr;
    private final boolean evaluationResult;

    @Override
    public String getNamedExpression() {
        if (evaluationResult)
            return StringUtils.capitalize(nameExpr.getName().asString());
        // On the false outcome, names recognized by BranchingExpressionMethods get an IsEmpty
        // suffix. Any other name gets a Not prefix, so flag becomes NotFlag.
        if (BranchingExpressionMethods.isBranchingExpressionMethod(nameExpr.getName().asString())) {
            return StringUtils.capitalize(nameExpr.getName().asString()) + "IsEmpty";
        }
        return "Not" + StringUtils.capitalize(nameExpr.getName().asString());
    }
}
