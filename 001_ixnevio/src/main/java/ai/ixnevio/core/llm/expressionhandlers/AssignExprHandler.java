/*
 * Rewrites an assignment into a fresh AssignExpr with a cloned target and the original operator.
 * The value is either cloned or replaced by what its own handler produces. Statements from that
 * handler come first in the returned list, and the new assignment is always the last element.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode
public class AssignExprHandler extends AbstractExpressionHandler {
    private final AssignExpr assignExpr;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata,
                                       Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        List<Node> statementList = new ArrayList<>();
        AssignExpr newAssignExpr = new AssignExpr();
        newAssignExpr.setParentNode(parentNode);
        newAssignExpr.setTarget(assignExpr.getTarget().clone());
        ExpressionHandler valueExpressionHandler = ExpressionHandlerFactory.getExpressionHandler(assignExpr.getValue());
        if (valueExpressionHandler instanceof DefaultExpressionHandler) {
            newAssignExpr.setValue(assignExpr.getValue().clone());
        } else {
            // If the value handler returns several expressions, the last one becomes the value. If
            // it returns none, the new AssignExpr keeps its constructor default. Statements are
            // added as returned, without being reparented.
            valueExpressionHandler.handleExpression(branchExpressionList,
                            expressionMetadata, parentNode, llmMethodCreator)
                    .forEach(node -> {
                        if (node instanceof Statement stmt) {
                            statementList.add(stmt);
                        } else if (node instanceof Expression expr) {
                            newAssignExpr.setValue(expr);
                        }
                    });
        }
        newAssignExpr.setOperator(assignExpr.getOperator());
        statementList.add(newAssignExpr);
        return statementList;
    }
}
