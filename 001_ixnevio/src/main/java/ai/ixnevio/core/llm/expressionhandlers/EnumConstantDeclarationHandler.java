/*
 * Copies one enum constant into the new tree: the stored declaration is cloned whole, reparented
 * to the given parent and returned as the only node. The branch data and the method creator are
 * not consulted.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.EnumConstantDeclaration;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper=false)
public class EnumConstantDeclarationHandler extends AbstractExpressionHandler{

    private final EnumConstantDeclaration enumConstantDeclaration;
    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // The deep clone keeps the source enum untouched.
        EnumConstantDeclaration enumConstantDeclaration1 = enumConstantDeclaration.clone();
        enumConstantDeclaration1.setParentNode(parentNode);
        return List.of(enumConstantDeclaration1);
    }
}
