/*
 * Rebuilds a lambda: each parameter passes through its handler, and only Parameter nodes are kept.
 * The enclosing-parentheses flag is copied, and the body is rebuilt by its handler with the new
 * lambda as parent. A single statement becomes the body directly. Several nodes are folded into a
 * block whose last node turns into a return. The original parameters are removed from the method
 * creator only after the body is handled.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class LambdaExprHandler extends AbstractExpressionHandler {

    private final LambdaExpr lambdaExpr;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        LambdaExpr lambdaExpr1 = new LambdaExpr();
        lambdaExpr1.setParentNode(parentNode);
        NodeList<Parameter> parameters = new NodeList<>();
        lambdaExpr.getParameters()
                .forEach(param ->
                        ExpressionHandlerFactory.getExpressionHandler(param).handleExpression(branchExpressionList, expressionMetadata, lambdaExpr1, llmMethodCreator)
                                .forEach(node -> {
                                    if (node instanceof Parameter parameter) {
                                        parameters.add(parameter);
                                    }
                                })
                );
        lambdaExpr1.setParameters(parameters);
        lambdaExpr1.setEnclosingParameters(lambdaExpr.isEnclosingParameters());
        List<Node> statementList = ExpressionHandlerFactory.getExpressionHandler(lambdaExpr.getBody()).handleExpression(branchExpressionList, expressionMetadata, lambdaExpr1, llmMethodCreator);
        // Two or more nodes, e.g. [assert statement, expression statement], need a block. Zero
        // nodes leave the new lambda's body as the constructor made it, and a single non-statement
        // node is ignored.
        if (statementList.size() > 1) {
            setBodyForLambdaStmt(statementList, lambdaExpr1);
        } else if (statementList.size() == 1) {
            Node node = statementList.get(0);
            if (node instanceof Statement statement) {
                lambdaExpr1.setBody(statement);
            }
        }
        // Runs after the body has been rebuilt, so body handlers could still see the lambda's
        // parameters on the creator.
        lambdaExpr.getParameters().forEach(param -> ExpressionHandlerUtil.removeParameter(llmMethodCreator, param));
        return List.of(lambdaExpr1);
    }

    /**
     * For three nodes, the first two are added to the block unchanged and the third becomes a
     * return of its expression. Non-statements are filtered from both parts. The last node must be
     * an expression statement, because asExpressionStmt is called on it.
     */
    private static void setBodyForLambdaStmt(List<Node> statementList, LambdaExpr lambdaExpr1) {
        BlockStmt blockStmt = new BlockStmt();
        statementList.stream().limit(statementList.size() - 1L)
                .filter(Statement.class::isInstance)
                .map(Statement.class::cast)
                .forEach(blockStmt::addStatement);
        // add last statement as return statement
        statementList.stream().skip(statementList.size() - 1L)
                .filter(Statement.class::isInstance)
                .map(node -> new ReturnStmt(((Statement) node).asExpressionStmt().getExpression()))
                .forEach(blockStmt::addStatement);
        lambdaExpr1.setBody(blockStmt);
    }
}
