/*
 * Returns a clone of the stored name placed under the node being built, so the source tree keeps
 * its own node. The branch list, the metadata index and the method creator are never read.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.SimpleName;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class SimpleNameHandler extends AbstractExpressionHandler {
    private final SimpleName simpleName;

    @Override
    public List<Node> handleExpression(final List<BranchExpression> branchExpressions, final ExpressionMetadata expressionMetadata, Node parent, final LLMMethodCreator llmMethodCreator) {
        // The clone is made before setParentNode, so the original name stays attached to its own
        // tree.
        SimpleName simpleName1 = simpleName.clone();
        simpleName1.setParentNode(parent);
        return List.of(simpleName1);
    }
}
