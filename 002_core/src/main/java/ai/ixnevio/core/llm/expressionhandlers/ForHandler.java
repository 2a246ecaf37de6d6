/*
 * Rebuilds a classic for loop for one recorded run. The initialization and update expressions are
 * cloned into a new loop. The condition, if there is one, goes to its own handler, which turns it
 * into assertions. The body is rebuilt only when the recorded branch says the condition held. The
 * returned list holds the assertions first, then the new loop.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

public class ForHandler implements ExpressionHandler {
    private final ForStmt forStmt;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        ForStmt forStmt1 = new ForStmt();
        forStmt1.setParentNode(parent);
        forStmt1.setInitialization(new NodeList(forStmt.getInitialization().stream().map(Expression::clone).toList()));
        forStmt1.setUpdate(new NodeList(forStmt.getUpdate().stream().map(Expression::clone).toList()));
        var assertStmts = new ArrayList<Node>();
        var continueLoop = true;
        if (forStmt.getCompare().isPresent()) {
            Expression compare = forStmt.getCompare().get();
            // The branch is read before the condition's handler runs, because that handler may
            // advance the shared index. With no condition the body is always rebuilt.
            continueLoop = branchExpressions.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();
            assertStmts.addAll(ExpressionHandlerFactory.createHandler(compare).handleExpression(branchExpressions, expressionMetadata, parent, unitRewriteContext));
            forStmt1.setCompare(compare.clone());
        }

        if (continueLoop) {

            // The body is handled with the new loop as its parent. setBody replaces the body on
            // each call, so the last Statement returned becomes the body and any node that is not
            // a Statement is dropped.
            ExpressionHandlerFactory.createHandler(forStmt.getBody()).handleExpression(branchExpressions, expressionMetadata, forStmt1, unitRewriteContext).forEach(node -> {
                if (node instanceof Statement statement) {
                    forStmt1.setBody(statement);
                }
            });
        }
        assertStmts.add(forStmt1);
        return assertStmts;
    }

    public ForHandler(final ForStmt forStmt) {
        this.forStmt = forStmt;
    }
}
