/*
 * Rebuilds a synchronized statement with a cloned lock expression and a body produced by the
 * handler that ExpressionHandlerFactory picks for the original body, passing the branch list and
 * index on unchanged.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.SynchronizedStmt;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class SynchronizedStmtHandler extends AbstractExpressionHandler {

    private final SynchronizedStmt synchronizedStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        var newSynchronizedStmt = new SynchronizedStmt();
        newSynchronizedStmt.setExpression(synchronizedStmt.getExpression().clone());
        // Parented under the caller's node, while the body handler receives the new statement as
        // its parent.
        newSynchronizedStmt.setParentNode(parentNode);
        var exprHandler = ExpressionHandlerFactory.getExpressionHandler(synchronizedStmt.getBody());
        exprHandler.handleExpression(branchExpressionList, expressionMetadata, newSynchronizedStmt, llmMethodCreator)
                .forEach(node -> {
                    // Only BlockStmt results become the body; if several come back the last wins,
                    // and other node kinds are dropped.
                    if (node instanceof BlockStmt blockStmt) {
                        newSynchronizedStmt.setBody(blockStmt);
                    }
                });

        // Passes jump flags raised in the body on to whoever handles this statement.
        updateJumpFlags(exprHandler);

        return List.of(newSynchronizedStmt);
    }
}
