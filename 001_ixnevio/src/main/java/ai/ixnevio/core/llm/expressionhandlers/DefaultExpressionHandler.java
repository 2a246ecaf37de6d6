/*
 * Fallback handler that contributes nothing: every call returns an empty immutable list, so
 * merging its result adds no nodes. EnclosedExprHandler checks for this type and copies the node
 * verbatim instead.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;

import java.util.List;

public class DefaultExpressionHandler extends AbstractExpressionHandler{

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmParentMethodCreator) {
        return List.of();
    }
}
