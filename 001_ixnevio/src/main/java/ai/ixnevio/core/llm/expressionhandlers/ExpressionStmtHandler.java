/*
 * Rebuilds one expression statement for the generated method. A handler is picked for the wrapped
 * expression. If it is the default handler, the expression is copied unchanged. Otherwise the
 * handler's output is split: statements go straight under the caller's parent, and an expression
 * becomes the content of a fresh expression statement. The inner handler's jump flags are then
 * carried over.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class ExpressionStmtHandler extends AbstractExpressionHandler {

    private final ExpressionStmt expressionStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        AbstractExpressionHandler expressionHandler = ExpressionHandlerFactory.getExpressionHandler(expressionStmt.getExpression());

        List<Node> statementList = new ArrayList<>();

        // Update expression statement
        ExpressionStmt exprStmt = new ExpressionStmt();
        // The new statement is attached to the caller's parent before it gets content, so any node
        // placed in it belongs to the right tree.
        exprStmt.setParentNode(parentNode);

        // The default handler rewrites nothing, so a clone is used and the source tree keeps its
        // own nodes and parents.
        if (expressionHandler instanceof DefaultExpressionHandler) {
            exprStmt.setExpression(expressionStmt.getExpression().clone());
            statementList.add(exprStmt);
        }
        else {
            // exprStmt is passed as the parent, so expressions the inner handler builds hang under
            // it, while statements it returns are moved to parentNode below.
            expressionHandler.handleExpression(branchExpressionList, expressionMetadata, exprStmt, llmMethodCreator).forEach(node -> {
                if (node instanceof Statement statement) {
                    statement.setParentNode(parentNode);
                    statementList.add(statement);
                }
                if(node instanceof Expression expr) {
                    expr.setParentNode(exprStmt);
                    exprStmt.setExpression(expr);
                    statementList.add(exprStmt);
                }
            });

            // Jump flags set while handling the expression, such as break or continue, pass up to
            // whoever handles this statement.
            updateJumpFlags(expressionHandler);
        }

        return statementList;
    }
}
