/*
 * Rebuilds a unary expression with the same operator around an operand produced by the handler
 * that ExpressionHandlerFactory picks for the original operand, collecting any statements that
 * handler emits. For a logical complement, the new expression goes to
 * ExpressionHandlerUtil.addAssertStatement together with the branch list and index.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class UnaryExprHandler extends AbstractExpressionHandler {

    private final UnaryExpr unaryExpr;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata,
                                       Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        var newUnaryExpr = new UnaryExpr();
        newUnaryExpr.setOperator(unaryExpr.getOperator());
        List<Node> statementList = new ArrayList<>();

        var expressionHandler = ExpressionHandlerFactory.getExpressionHandler(unaryExpr.getExpression());
        // An operand taken by the default handler is reused as the original node rather than
        // rebuilt.
        if (expressionHandler instanceof DefaultExpressionHandler) {
            newUnaryExpr.setExpression(unaryExpr.getExpression());
        } else {
            if (expressionHandler instanceof EnclosedExprHandler enclosedExprHandler) {
                // An enclosed operand is flagged as used in a condition unless the operator is !,
                // so !(a && b) is handled with the flag false.
                enclosedExprHandler.setUsedInCondition(
                        !newUnaryExpr.getOperator().equals(UnaryExpr.Operator.LOGICAL_COMPLEMENT)
                );
            }
            expressionHandler.handleExpression(
                    branchExpressionList, expressionMetadata, parentNode, llmMethodCreator
            ).forEach(node -> {
                // The last Expression returned becomes the operand, while other node kinds are
                // ignored.
                if (node instanceof Expression expression) {
                    newUnaryExpr.setExpression(expression);
                } else if (node instanceof Statement stmt) {
                    statementList.add(stmt);
                }
            });
        }
        if (newUnaryExpr.getOperator().equals(UnaryExpr.Operator.LOGICAL_COMPLEMENT)) {
            ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata, parentNode,
                    statementList, newUnaryExpr);
        }
        // Appended last, after any statements, so the expression always ends the returned list.
        statementList.add(newUnaryExpr);

        return statementList;
    }
}
