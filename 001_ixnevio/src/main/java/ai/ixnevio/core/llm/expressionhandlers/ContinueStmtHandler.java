/*
 * Copies a continue statement into the tree being built. The stored statement is cloned,
 * reparented under the given parent node and returned as the only node, and the handler records on
 * itself that it produced a continue.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.ContinueStmt;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper=false)
public class ContinueStmtHandler extends AbstractExpressionHandler{

    private final ContinueStmt continueStmt;
    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmParentMethodCreator) {
        // Cloning leaves the source statement untouched, so only the copy gets the new parent.
        ContinueStmt contStmt = continueStmt.clone();
        contStmt.setParentNode(parentNode);
        this.isContinueStatement = true;
        return List.of(contStmt);
    }
}
