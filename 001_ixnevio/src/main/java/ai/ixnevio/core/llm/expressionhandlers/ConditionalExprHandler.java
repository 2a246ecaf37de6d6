/*
 * Reduces a ternary expression to the one branch a recorded outcome selects. The outcome is first
 * read from the branch list at the metadata's index. The condition is then handled as a condition:
 * its Statement results are kept and all others are detached. If the condition's handler is a
 * binary or method-call handler, that handler's own outcome replaces the recorded one. The chosen
 * branch is then either cloned as is or handled, and its results follow the condition's
 * statements.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.common.exception.AbstractFormException;
import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class ConditionalExprHandler extends AbstractExpressionHandler {
    private final ConditionalExpr conditionalExpr;
    /**
     * Outcome of the last call, left readable through the getter after handleExpression returns.
     */
    @Getter
    private boolean evaluatedAs = false;

    public ConditionalExprHandler(ConditionalExpr conditionalExpr) {
        this.conditionalExpr = conditionalExpr;
    }

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // The index must point inside the branch list; otherwise an AbstractFormException is
        // thrown.
        if(expressionMetadata.getExpressionIndex() >= branchExpressionList.size()) {
            throw new AbstractFormException("Condition statement branch condition not found in the list");
        }
        evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();
        AbstractExpressionHandler expressionHandler = ExpressionHandlerFactory.getExpressionHandler(conditionalExpr.getCondition());
        ExpressionHandlerUtil.setUsedInCondition(expressionHandler, true);
        if(expressionHandler instanceof NameExprHandler nameExprHandler) {
            nameExprHandler.setUsedInCondition(true);
        }
        List<Node> statementList = new ArrayList<>();
        expressionHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator)
                .forEach(result -> {
                    if(result instanceof Statement statement) {
                        statementList.add(statement);
                    } else {
                        // Non-statement results are detached from any parent and left out of the
                        // output.
                        result.setParentNode(null);
                    }
                });
        if(expressionHandler instanceof BinaryExprHandler binaryExprHandler) {
            evaluatedAs = binaryExprHandler.isEvaluatedAs();
        } else if(expressionHandler instanceof MethodCallExprHandler methodCallExprHandler) {
            evaluatedAs = methodCallExprHandler.isEvaluatedAs();
        }
        // For example, a recorded true picks the then-expression, but if a binary condition's
        // handler reports false, the else-expression is used.
        Expression expr = evaluatedAs ? conditionalExpr.getThenExpr() : conditionalExpr.getElseExpr();
        expressionHandler = ExpressionHandlerFactory.getExpressionHandler(expr);
        if(expressionHandler instanceof DefaultExpressionHandler) {
            // A clone is reparented so the source ternary's branch keeps its own parent.
            Expression expressionCopy = expr.clone();
            expressionCopy.setParentNode(parentNode);
            statementList.add(expressionCopy);
        } else {
            statementList.addAll(expressionHandler
                    .handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator));
        }
        return statementList;
    }
}
