package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.type.Type;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Copies a type reference (class, primitive, array, ...) unchanged. The type is cloned so the
 * source tree keeps its own node, and only the copy gets the new parent.
 */
@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class TypeHandler extends AbstractExpressionHandler {

    private final Type type;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        Type typeCopy = type.clone();
        typeCopy.setParentNode(parentNode);
        return List.of(typeCopy);
    }
}
