/*
 * Rebuilds a parenthesized expression by passing its inner expression to the handler the factory
 * picks. Statements that handler produces are returned before the new parenthesized node, and its
 * expression output becomes the new inner. Callers set the condition flag before handling and read
 * evaluatedAs and assertedAs afterwards; these are copied from the inner handler or from the
 * branch list.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper=false)
public class EnclosedExprHandler extends AbstractExpressionHandler{

    private final EnclosedExpr enclosedExpr;
    /**
     * Passed on to the inner handler through ExpressionHandlerUtil before it runs, so it must be
     * set before handleExpression is called.
     */
    @Setter
    private boolean isUsedInCondition;
    @Getter
    private boolean evaluatedAs;
    @Getter
    private boolean assertedAs;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata,
                                       Node parentNode, LLMMethodCreator llmMethodCreator) {

        List<Node> statementList = new ArrayList<>();
        EnclosedExpr enclosedExpr1 = new EnclosedExpr();
        enclosedExpr1.setParentNode(parentNode);

        AbstractExpressionHandler expressionHandler = ExpressionHandlerFactory.getExpressionHandler(enclosedExpr.getInner());

        // With no dedicated inner handler, the inner is cloned as-is and the flags are not
        // touched, so they keep earlier values (false on a fresh handler).
        if (expressionHandler instanceof DefaultExpressionHandler) {
            enclosedExpr1.setInner(enclosedExpr.getInner().clone());
            statementList.add(enclosedExpr1);
            return statementList;
        }

        ExpressionHandlerUtil.setUsedInCondition(expressionHandler, isUsedInCondition);
        // The inner handler gets the outer parent, not the new parenthesized node. If it returns
        // several expressions, the last wins; if it returns none, the inner stays unset.
        expressionHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator)
                .forEach(node1 -> {
                    if(node1 instanceof Statement statement) {
                        statementList.add(statement);
                    } else if (node1 instanceof Expression expr1) {
                        enclosedExpr1.setInner(expr1);
                    }
                });
        // Runs after the inner handler, because the binary and method-call branches read flags
        // that handler set while handling.
        setEvaluationAndAssertionFlag(expressionHandler, branchExpressionList, expressionMetadata);

        statementList.add(enclosedExpr1);
        return statementList;
    }

    public void setEvaluationAndAssertionFlag(ExpressionHandler exprHandler, List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata) {
        if(exprHandler instanceof BinaryExprHandler binaryExprHandler) {
            this.evaluatedAs = binaryExprHandler.isEvaluatedAs();
            this.assertedAs = binaryExprHandler.isAsserted();
        } else if(exprHandler instanceof DefaultExpressionHandler) {
            // Reads the entry at the current expression index and never marks it asserted.
            this.evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();
            this.assertedAs = false;
        } else if(exprHandler instanceof MethodCallExprHandler methodCallExprHandler) {
            this.evaluatedAs = methodCallExprHandler.isEvaluatedAs();
            this.assertedAs = methodCallExprHandler.isAsserted();
        } else {
            // Any other handler reads the entry just before the current index and counts as
            // asserted; index 3 reads entry 2, so the index must be at least 1.
            this.evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex() - 1).isEvaluatedAs();
            this.assertedAs = true;
        }
    }
}
