/*
 * Replays an if statement along one recorded path. If only the default handler applies, the
 * condition becomes an assert. Otherwise it goes to its handler, marked as used in a condition,
 * and the statements that handler returns are kept. The branch taken comes from the recorded
 * entry, unless a binary or method-call handler reports its own result. Only that branch's
 * statements are flattened into the caller's list; a false result with no else adds nothing more.
 * Jump flags come from the branch that was handled.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.common.exception.AbstractFormException;
import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class IfStmtHandler extends AbstractExpressionHandler {

    private final IfStmt ifStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // An index past the end means the recorded path lacks an entry for this condition, so the
        // handler fails instead of reading outside the list.
        if (expressionMetadata.getExpressionIndex() >= branchExpressionList.size()) {
            throw new AbstractFormException("If statement branch condition not found in the list");
        }

        // This value is the default; the binary and method-call handlers below may replace it with
        // their own result.
        boolean evaluatedAs = branchExpressionList.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs();

        ExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(ifStmt.getCondition());
        List<Node> statementList = new ArrayList<>();

        // If condition is not handle then add the assert statement to handle the condition
        if (exprHandler instanceof DefaultExpressionHandler) {
            // The whole list and metadata are passed so the helper can pick the recorded entry and
            // add the assert under parentNode.
            ExpressionHandlerUtil.addAssertStatement(branchExpressionList, expressionMetadata, parentNode, statementList, ifStmt.getCondition());
        }
        else {
            ExpressionHandlerUtil.setUsedInCondition(exprHandler, true);

            if (exprHandler instanceof NameExprHandler nameExprHandler) {
                nameExprHandler.setUsedInCondition(true);
            }

            // If condition is handled then add the statements of the expression which are used to form the condition
            exprHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator).forEach(node -> {
                if (node instanceof Statement stmt) {
                    statementList.add(stmt);
                }
                else {
                    // Non-statement results are not kept, so they are detached from parentNode.
                    node.setParentNode(null);
                }
            });
        }

        // These handlers work out the outcome while handling the condition, and that result takes
        // priority over the list entry.
        if (exprHandler instanceof BinaryExprHandler binaryExprHandler) {
            evaluatedAs = binaryExprHandler.isEvaluatedAs();
        } else if (exprHandler instanceof MethodCallExprHandler methodCallExprHandler) {
            evaluatedAs = methodCallExprHandler.isEvaluatedAs();
        }

        AbstractExpressionHandler expressionHandler = null;
        if (evaluatedAs) {
            expressionHandler = ExpressionHandlerFactory.getExpressionHandler(ifStmt.getThenStmt());
            // parentNode is passed and no new if node is made, because the chosen branch is
            // inlined into the caller's statements.
            List<Node> expression = expressionHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator);
            addStatements(expression, statementList, parentNode);
        }
        else if (ifStmt.getElseStmt().isPresent()) {
            expressionHandler = ExpressionHandlerFactory.getExpressionHandler(ifStmt.getElseStmt().get());
            List<Node> expression = expressionHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator);
            addStatements(expression, statementList, parentNode);
        }

        // The handler is still null when the condition is false and there is no else, which leaves
        // no flags to copy.
        if (expressionHandler != null) {
            updateJumpFlags(expressionHandler);
        }

        return statementList;
    }

    /**
     * Statements in a block are moved out, not copied. The block is emptied first so each
     * statement can take parentNode, so `{ a(); b(); }` adds a() and b() in place of the block.
     * Other statements are added directly, and non-statement nodes are dropped.
     */
    private void addStatements(List<Node> expression, List<Node> statementList, Node parentNode) {
        expression.forEach(exp -> {
            if (exp instanceof BlockStmt blockStmt) {
                blockStmt.setParentNode(null);
                NodeList<Statement> statements = blockStmt.getStatements();
                blockStmt.setStatements(new NodeList<>());
                statements.forEach(stmt -> {
                    stmt.setParentNode(parentNode);
                    statementList.add(stmt);
                });
            }
            else if (exp instanceof Statement statement) {
                statement.setParentNode(parentNode);
                statementList.add(statement);
            }
        });
    }
}
