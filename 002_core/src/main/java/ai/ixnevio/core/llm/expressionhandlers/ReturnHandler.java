/*
 * Rebuilds a return statement. The returned expression goes to its own handler, and the output is
 * split in two: assertions placed before the return, and a switch expression that, when present,
 * becomes the returned value.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.SwitchExpr;
import com.github.javaparser.ast.stmt.ReturnStmt;

import java.util.ArrayList;
import java.util.List;

public class ReturnHandler implements ExpressionHandler {
    private final ReturnStmt returnStmt;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        ReturnStmt returnStmt1 = new ReturnStmt();
        returnStmt1.setParentNode(parent);
        List<Node> asserts = new ArrayList<>();
        List<Node> result = new ArrayList<>();
        // The expression is handled with parent as its parent, not the new return, so the
        // assertions it produces sit beside the return statement.
        returnStmt.getExpression().ifPresent(node -> result.addAll(ExpressionHandlerFactory.createHandler(node).handleExpression(branchExpressions, expressionMetadata, parent, unitRewriteContext)));
        var hasReturnExpression = false;
        for (Node node : result) {
            if (node instanceof SwitchExpr switchExpr) {
                hasReturnExpression = true;
                // If several switch expressions come back, the last one is returned.
                returnStmt1.setExpression(switchExpr);
            } else {
                asserts.add(node);
            }
        }
        if (!hasReturnExpression) {
            // If no switch was rewritten, the original expression is cloned unchanged, and a bare
            // return stays bare.
            returnStmt.getExpression().ifPresent(expression -> {
                returnStmt1.setExpression(expression.clone());
            });
        }
        // The return always comes last in the list, after every assertion.
        asserts.add(returnStmt1);
        return asserts;
    }

    public ReturnHandler(final ReturnStmt returnStmt) {
        this.returnStmt = returnStmt;
    }
}
