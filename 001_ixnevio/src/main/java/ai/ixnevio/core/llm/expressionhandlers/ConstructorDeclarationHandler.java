/*
 * Copies a constructor declaration into a new one parented to the given node. Each child of the
 * source goes through its factory-chosen handler with the new constructor as parent, and the
 * results are sorted into body, modifiers, name and parameters. Any other result type is ignored.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class ConstructorDeclarationHandler extends AbstractExpressionHandler {

    private final ConstructorDeclaration constructorDeclaration;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        ConstructorDeclaration consDecl = new ConstructorDeclaration();
        // The cloned name is a default; it is replaced if a child handler returns a SimpleName.
        consDecl.setName(constructorDeclaration.getName().clone());
        consDecl.setParentNode(parentNode);
        NodeList<Modifier> modifiers = new NodeList<>();
        constructorDeclaration.getChildNodes().forEach(child -> {
            var expression = ExpressionHandlerFactory.getExpressionHandler(child)
                    .handleExpression(branchExpressionList, expressionMetadata, consDecl, llmMethodCreator);
            expression.forEach(exp -> {
                if(exp instanceof BlockStmt blockStmt) {
                    consDecl.setBody(blockStmt);
                }
                if(exp instanceof Modifier modifier) {
                    modifiers.add(modifier);
                }
                if(exp instanceof SimpleName name) {
                    consDecl.setName(name);
                }
                if(exp instanceof Parameter parameter) {
                    // Parameters are appended in the order the source's children are handled.
                    consDecl.addParameter(parameter);
                }
            });
        });
        // Modifiers are set once after all children, replacing any set earlier.
        consDecl.setModifiers(modifiers);
        return List.of(consDecl);
    }

}
