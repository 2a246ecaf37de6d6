/*
 * Rebuilds a do-while loop under a new parent. The condition is cloned, the body is rebuilt by
 * whatever handler the factory picks for it, and the condition also goes through its own handler
 * so that its output comes before the loop. Afterwards, updateJumpFlags is applied with the body
 * handler, and then break and continue are reset.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode(callSuper=false)
public class DoStmtHandler extends AbstractExpressionHandler{

    private final DoStmt doStmt;
    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        DoStmt doStmt1 = new DoStmt();
        doStmt1.setParentNode(parentNode);
        doStmt1.setCondition(doStmt.getCondition().clone());
        AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(doStmt.getBody());
        // If the body handler returns several statements, each one replaces the last, so only the
        // final Statement becomes the body; non-Statement nodes are dropped.
        exprHandler.handleExpression(branchExpressionList, expressionMetadata, doStmt1, llmMethodCreator)
                .forEach(stmt1 -> {
                    if (stmt1 instanceof Statement statement) {
                        doStmt1.setBody(statement);
                    }
                });
        // Everything the condition handler returns is attached to the outer parent and placed
        // ahead of the loop; for example, condition output [s1] gives [s1, doStmt1].
        List<Node> statementList = new ArrayList<>(ExpressionHandlerFactory.getExpressionHandler(doStmt.getCondition()).handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator));
        statementList.add(doStmt1);
        updateJumpFlags(exprHandler);
        resetBreakFlag();
        resetContinueFlag();
        return statementList;
    }
}
