/*
 * Converts a while loop for one branch path, using the branch entry at the metadata's expression
 * index to decide whether the loop is kept. The condition always goes through its handler, marked
 * as used in a condition, and only the Statements it yields are kept. When the branch is evaluated
 * as false, only those statements are returned. When it is true, a new WhileStmt is built with a
 * cloned condition and a body produced by the body's handler, with the new loop as parent. The
 * handler's jump flags are then updated from the body handler and cleared.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.WhileStmt;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class WhileStmtHandler extends AbstractExpressionHandler {

    private final WhileStmt whileStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {

        List<Node> statementList = new ArrayList<>();
        // This is read before the condition is handled; List.get throws if the index falls outside
        // the branch list.
        boolean evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();

        AbstractExpressionHandler conditionExprHandler = ExpressionHandlerFactory.getExpressionHandler(whileStmt.getCondition());
        ExpressionHandlerUtil.setUsedInCondition(conditionExprHandler, true);
        conditionExprHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator)
            .forEach(node -> {
                if (node instanceof Statement stmt) {
                    statementList.add(stmt);
                } else {
                    // Non-statement results are not kept, and clearing their parent also drops
                    // them from the child list of the node they were attached to.
                    node.setParentNode(null);
                }
            });

        if (!evaluatedAs) {
            return statementList;
        }

        WhileStmt whileStmt = new WhileStmt();
        whileStmt.setParentNode(parentNode);
        // The original condition is cloned rather than the condition handler's output, so the new
        // loop tests the unchanged condition.
        whileStmt.setCondition(this.whileStmt.getCondition().clone());

        AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(this.whileStmt.getBody());
        exprHandler.handleExpression(branchExpressionList, expressionMetadata, whileStmt, llmMethodCreator)
            .forEach(node -> {
                if (node instanceof Statement statement) {
                    // If the body handler yields several statements, each replaces the previous
                    // body, so the last one is used.
                    whileStmt.setBody(statement);
                }
            });

        statementList.add(whileStmt);

        // The flags are taken from the body handler before break and continue are cleared, so
        // break or continue flags raised inside this loop's body are not left set on this handler
        // when it returns.
        updateJumpFlags(exprHandler);
        resetBreakFlag();
        resetContinueFlag();

        return statementList;
    }
}
