/*
 * Copies a labeled statement: the label is cloned, and the inner statement is rebuilt by its own
 * handler with the new labeled statement as its parent. Afterwards this handler takes over the
 * inner handler's jump flags, and it returns a one-element list.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.LabeledStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class LabeledStmtHandler extends AbstractExpressionHandler {

    private final LabeledStmt labeledStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata,
                                       Node parentNode, LLMMethodCreator llmMethodCreator) {
        LabeledStmt labeledStmt1 = new LabeledStmt();
        labeledStmt1.setParentNode(parentNode);
        labeledStmt1.setLabel(labeledStmt.getLabel().clone());
        AbstractExpressionHandler expressionHandler = ExpressionHandlerFactory.getExpressionHandler(labeledStmt.getStatement());
        // The new LabeledStmt is passed as parent, so the rebuilt inner statement hangs under the
        // copy rather than the original.
        expressionHandler.handleExpression(branchExpressionList, expressionMetadata, labeledStmt1, llmMethodCreator)
                .forEach(node -> {
                    // Non-statement nodes are dropped. If several statements come back, the last
                    // one becomes the labeled body.
                    if (node instanceof Statement stmt)
                        labeledStmt1.setStatement(stmt);
                });
        // Copies the inner handler's jump flags onto this handler, so callers checking this
        // handler see them.
        updateJumpFlags(expressionHandler);
        return List.of(labeledStmt1);
    }
}
