/*
 * Rebuilds an enum declaration by passing each child node of the source enum to the handler the
 * factory picks, with the new enum as parent. From each result it keeps only modifiers, methods, a
 * name and enum constants, adding them in child order. Any other kind of returned node is dropped.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.SimpleName;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper=false)
public class EnumDeclarationHandler extends AbstractExpressionHandler{

    private final EnumDeclaration enumDeclaration;
    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        EnumDeclaration enumDecl = new EnumDeclaration();
        enumDecl.setParentNode(parentNode);
        NodeList<Modifier> modifiers = new NodeList<>();
        // Child nodes come in source order, so methods and entries keep their order. A later
        // SimpleName overwrites an earlier one.
        enumDeclaration.getChildNodes().forEach(node1 -> {
            List<Node> expression = ExpressionHandlerFactory.getExpressionHandler(node1).handleExpression(branchExpressionList, expressionMetadata, enumDecl, llmMethodCreator);
            expression.forEach(exp -> {
                if (exp instanceof Modifier modifier) {
                    modifiers.add(modifier);
                }
                if (exp instanceof MethodDeclaration methodDeclaration) {
                    enumDecl.addMember(methodDeclaration);
                }
                if(exp instanceof SimpleName simpleName) {
                    enumDecl.setName(simpleName);
                }
                if(exp instanceof EnumConstantDeclaration enumConstantDeclaration) {
                    enumDecl.addEntry(enumConstantDeclaration);
                }
            });
        });
        // Modifiers are gathered first and set in one call, which replaces whatever modifiers the
        // new EnumDeclaration started with.
        enumDecl.setModifiers(modifiers);
        return List.of(enumDecl);
    }
}
