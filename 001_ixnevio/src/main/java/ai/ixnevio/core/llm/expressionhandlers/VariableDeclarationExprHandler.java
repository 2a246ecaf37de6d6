/*
 * Rebuilds a local variable declaration as a new node under parentNode, copying each declarator's
 * type and name. An initializer that the factory maps to the default handler is cloned unchanged.
 * Any other initializer is run through its own handler: an Expression it returns becomes the
 * initializer, and a Statement it returns is collected. Each declared variable is also registered
 * with the LLMMethodCreator as a parameter by name and type. The returned list holds the collected
 * statements first and the new declaration last.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class VariableDeclarationExprHandler extends AbstractExpressionHandler {

    /**
     * The source declaration is only read: its types, names and default-handled initializers are
     * cloned, so the output nodes are separate from it.
     */
    private final VariableDeclarationExpr variableDeclarationExpr;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {

        List<Node> statementList = new ArrayList<>();
        VariableDeclarationExpr variableDeclExpr = new VariableDeclarationExpr();
        variableDeclExpr.setParentNode(parentNode);

        NodeList<VariableDeclarator> variableDeclarators = new NodeList<>();
        variableDeclarationExpr.getVariables().forEach(variable -> {

            VariableDeclarator varDecl = new VariableDeclarator(variable.getType().clone(), variable.getName().clone());
            variable.getInitializer().ifPresent(init -> {
                AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(init);
                if (exprHandler instanceof DefaultExpressionHandler) {
                    varDecl.setInitializer(init.clone());
                } else {
                    exprHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator)
                        .forEach(node -> {
                            // If the handler returns several Expressions, each call to
                            // setInitializer replaces the previous one, so the last Expression
                            // wins.
                            if (node instanceof Expression expr) {
                                varDecl.setInitializer(expr);
                            }
                            if (node instanceof Statement stmt) {
                                statementList.add(stmt);
                            }
                        });
                }
            });

            variableDeclarators.add(varDecl);
            // Runs for every declarator, with or without an initializer; for example, int a = 1,
            // b; registers both a and b.
            llmMethodCreator.addParameter(variable.getNameAsString(), variable.getTypeAsString());
        });

        variableDeclExpr.setVariables(variableDeclarators);

        // The declaration is added after any statements taken from initializers, so those
        // statements come before it in the output.
        statementList.add(variableDeclExpr);
        return statementList;
    }
}
