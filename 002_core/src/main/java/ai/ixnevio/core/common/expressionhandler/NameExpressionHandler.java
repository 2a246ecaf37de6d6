/*
 * Names a simple name expression in one of three ways. In plain mode it returns the capitalized
 * name. Otherwise it adds IsEmpty to names that BranchingExpressionMethods recognizes and puts Not
 * in front of all others.
 */
package ai.ixnevio.core.common.expressionhandler;

import ai.ixnevio.core.enums.BranchingExpressionMethods;

import com.github.javaparser.ast.expr.NameExpr;

import org.apache.commons.lang3.StringUtils;

public class NameExpressionHandler implements ExpressionHandler {
    private final NameExpr nameExpr;
    private final boolean plain;

    public NameExpressionHandler(final NameExpr nameExpr, final boolean plain) {
        this.nameExpr = nameExpr;
        this.plain = plain;
    }

    @Override
    public String getNamedExpression() {
        if (plain) {
            return StringUtils.capitalize(nameExpr.getName().asString());
        } else {
            // With plain set to false, an unrecognized name ready becomes NotReady; capitalize
            // changes only the first character.
            if (BranchingExpressionMethods.isBranchingExpressionMethod(nameExpr.getName().asString())) {
                return StringUtils.capitalize(nameExpr.getName().asString()) + "IsEmpty";
            }
            return "Not" + StringUtils.capitalize(nameExpr.getName().asString());
        }
    }
}
