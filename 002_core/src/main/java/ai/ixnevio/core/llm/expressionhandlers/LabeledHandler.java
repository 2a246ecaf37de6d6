/*
 * Rebuilds a labeled statement. The label is cloned, and the inner statement is rebuilt by its own
 * handler with the new labeled statement as its parent. Branch entries are therefore consumed only
 * by whatever the inner statement contains.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.LabeledStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.List;

public class LabeledHandler implements ExpressionHandler {
    private final LabeledStmt labeledStmt;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {
        LabeledStmt labeledStmt1 = new LabeledStmt();
        labeledStmt1.setParentNode(parent);
        labeledStmt1.setLabel(labeledStmt.getLabel().clone());
        // setStatement replaces the statement on each call, so if the inner handler returns
        // several statements only the last one stays under the label. Nodes that are not
        // statements are ignored.
        ExpressionHandlerFactory.createHandler(labeledStmt.getStatement()).handleExpression(branchExpressions, expressionMetadata, labeledStmt1, unitRewriteContext).forEach(node -> {
            if (node instanceof Statement statement) {
                labeledStmt1.setStatement(statement);
            }
        });
        return List.of(labeledStmt1);
    }

    public LabeledHandler(final LabeledStmt labeledStmt) {
        this.labeledStmt = labeledStmt;
    }
}
