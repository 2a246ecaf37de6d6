/*
 * Flattens an if statement into the statements of the recorded branch. The condition's handler
 * produces the assertions. Then only the then part or only the else part is rebuilt, and its
 * statements are spliced straight into the parent instead of being kept inside an if.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.JavaParserUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

public class IfHandler implements ExpressionHandler {
    private final IfStmt ifStmt;

    @Override
    public List<Node> handleExpression(
            final List<BranchExpression> branchExpressions,
            final ExpressionMetadata expressionMetadata,
            final Node parent,
            final UnitRewriteContext unitRewriteContext
    ) {
        // The branch is fetched before the condition's handler runs, because that handler may move
        // the shared index past this entry.
        BranchExpression branchExpression = branchExpressions.get(expressionMetadata.getExpressionIndex());
        var expressionHandler = ExpressionHandlerFactory.createHandler(ifStmt.getCondition());
        var resultNodes = new ArrayList<>(
                expressionHandler.handleExpression(branchExpressions, expressionMetadata, parent, unitRewriteContext));
        var isConditionSatisfied = branchExpression.isEvaluatedAs();
        if (expressionHandler instanceof BinaryExprHandler binaryExpressionHandler) {
            // For a binary condition, the outcome is taken from the handler after it has run, and
            // this overrides the recorded branch.
            isConditionSatisfied = binaryExpressionHandler.isEvaluatedAs();
        } else if (expressionHandler instanceof MethodCallHandler methodCallHandler) {
            // MethodCallHandler returns no nodes, so the assertion for a condition that is a
            // method call is appended to resultNodes here by the utility.
            JavaParserUtil.addAssertion(branchExpressions, expressionMetadata, parent, resultNodes, methodCallHandler.methodCallExpr);
        }
        if (isConditionSatisfied) {
            var thenStmtHandler = ExpressionHandlerFactory.createHandler(ifStmt.getThenStmt());
            addResultStatements(thenStmtHandler.handleExpression(branchExpressions, expressionMetadata, parent, unitRewriteContext),
                    resultNodes, parent);
        } else {
            // If there is no else part, a false condition adds nothing beyond the condition's own
            // assertions.
            ifStmt.getElseStmt().ifPresent(node -> {
                ExpressionHandler elseStmtHandler = ExpressionHandlerFactory.createHandler(node);
                addResultStatements(
                        elseStmtHandler.handleExpression(branchExpressions, expressionMetadata, parent, unitRewriteContext),
                        resultNodes, parent);
            });
        }
        return resultNodes;
    }

    /**
     * Unwraps blocks so that their statements sit directly under the parent. Any returned node
     * that is not a Statement is dropped.
     */
    private void addResultStatements(List<Node> nodes, List<Node> resultNodes, Node parent) {
        nodes.forEach(node -> {
            if (node instanceof BlockStmt blockStmt) {
                // The block is detached from its parent before its statements are re-parented. For
                // example, a then block holding a(); b(); adds the two statements in that order.
                blockStmt.remove();
                blockStmt.getStatements().forEach(statement -> {
                    statement.setParentNode(parent);
                    resultNodes.add(statement);
                });
            } else if (node instanceof Statement statement) {
                statement.setParentNode(parent);
                resultNodes.add(statement);
            }
        });
    }

    public IfHandler(final IfStmt ifStmt) {
        this.ifStmt = ifStmt;
    }
}
