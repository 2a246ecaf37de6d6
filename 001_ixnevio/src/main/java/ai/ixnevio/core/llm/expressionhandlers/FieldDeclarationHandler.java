/*
 * Registers each variable of a field declaration with the method creator by name and type, then
 * returns one clone of the declaration under the given parent; the branch list and metadata are
 * not used.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.FieldDeclaration;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class FieldDeclarationHandler extends AbstractExpressionHandler {

    private final FieldDeclaration fieldDeclaration;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // For `int a, b;` this makes two calls, addField("a", "int") and addField("b", "int").
        fieldDeclaration.getVariables().forEach(fieldVar -> {
            llmMethodCreator.addField(fieldVar.getNameAsString(), fieldVar.getTypeAsString());
        });

        // A clone is returned so that the source declaration keeps its original parent.
        return List.of(fieldDeclaration.clone().setParentNode(parentNode));
    }
}
