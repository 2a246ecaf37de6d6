/*
 * Produces no nodes and consumes no branch entry for a method call. The call expression stays in a
 * package-visible field so that IfHandler can read it and add the assertion through
 * JavaParserUtil.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.MethodCallExpr;

import java.util.List;

public class MethodCallHandler implements ExpressionHandler {
    MethodCallExpr methodCallExpr;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        return List.of();
    }


    public MethodCallHandler(final MethodCallExpr methodCallExpr) {
        this.methodCallExpr = methodCallExpr;
    }
}
