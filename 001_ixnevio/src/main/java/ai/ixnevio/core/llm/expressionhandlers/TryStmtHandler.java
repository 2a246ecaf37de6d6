/*
 * Rebuilds a try statement along the path given by the branch expressions. handleExpression makes
 * this try the current try block in LLMMethodCreator and rebuilds the try body, so throw
 * statements inside record their exception types under this key. It then picks catch clauses
 * either from a "catch-exception" branch or, once the branches are used up, from the types
 * recorded for this key. Finally it restores the previous key and drops the recorded types, so
 * nested tries each see only their own throws.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.TryStmt;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class TryStmtHandler extends AbstractExpressionHandler {

    private final TryStmt tryStmt;

    private String lastTryBlockKey;

    public TryStmtHandler(TryStmt tryStmt) {
        this.tryStmt = tryStmt;
        this.lastTryBlockKey = null;
    }

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList,
                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                       LLMMethodCreator llmMethodCreator) {
        String tryBlockKey = getTryBlockKey(tryStmt);
        // Saving and then overwriting the current key works like a stack across nested handler
        // instances: each inner try restores its outer one.
        lastTryBlockKey = llmMethodCreator.getCurrentTryBlock();
        llmMethodCreator.setCurrentTryBlock(tryBlockKey);
        var newTryStmt = new TryStmt();
        newTryStmt.setParentNode(parentNode);
        // Resource variables are in scope only while the try body is handled and are removed right
        // after.
        ExpressionHandlerUtil.addScopedDeclaredVariables(llmMethodCreator, tryStmt.getResources());
        var exprHandler = ExpressionHandlerFactory.getExpressionHandler(tryStmt.getTryBlock());
        exprHandler.handleExpression(
                branchExpressionList, expressionMetadata, newTryStmt, llmMethodCreator
        ).forEach(node -> {
            if (node instanceof BlockStmt blockStmt) {
                newTryStmt.setTryBlock(blockStmt);
            }
        });
        ExpressionHandlerUtil.removeScopedDeclaredVariables(llmMethodCreator, tryStmt.getResources());
        updateJumpFlags(exprHandler);
        // Catch clauses are chosen after the body, since the fallback path needs the exception
        // types recorded by the body's throws.
        newTryStmt.setCatchClauses(
                handleCatchExpression(branchExpressionList, expressionMetadata, newTryStmt, llmMethodCreator,
                        tryBlockKey)
        );
        var resources = new NodeList<Expression>();
        tryStmt.getResources().forEach(node -> resources.add(node.clone()));
        newTryStmt.setResources(resources);
        // The key is restored only after the catch clauses, so throws inside a catch body are
        // recorded under this try's key and discarded on the next line.
        llmMethodCreator.setCurrentTryBlock(lastTryBlockKey);
        llmMethodCreator.getExceptionsThrown().remove(tryBlockKey);

        return List.of(newTryStmt);
    }

    // Derives a stable key for the try block from its source text
    private String getTryBlockKey(TryStmt tryStmt) {
        // Name-based UUID of the printed source, so two tries with identical text share a key.
        return UUID.nameUUIDFromBytes(tryStmt.toString().getBytes()).toString();
    }

    public NodeList<CatchClause> handleCatchExpression(List<BranchExpression> branchExpressionList,
                                                       ExpressionMetadata expressionMetadata, Node parentNode,
                                                       LLMMethodCreator llmMethodCreator, String tryBlockKey) {
        var catchClauses = new NodeList<CatchClause>();
        // With a branch left, only a true "catch-exception" branch selects clauses; otherwise the
        // rebuilt try has no catch clause.
        if (expressionMetadata.getExpressionIndex() < branchExpressionList.size()) {
            var branchExpression = branchExpressionList.get(expressionMetadata.getExpressionIndex());
            if (branchExpression.getExpression().startsWith("catch-exception") && branchExpression.isEvaluatedAs()) {
                for (CatchClause clause : tryStmt.getCatchClauses()) {
                    // The clause type must appear as a whole identifier: branch "catch-exception
                    // IOException" matches catch (IOException e) but not catch (MyIOException e).
                    if (Pattern.compile("(?<![\\w$])" + Pattern.quote(clause.getParameter().getType().toString())
                            + "(?![\\w$])").matcher(branchExpression.getExpression()).find()) {
                        // Each matching clause consumes one branch before its body is handled.
                        expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);
                        handleCatchClauseExpressions(branchExpressionList, expressionMetadata, parentNode,
                                llmMethodCreator, clause, catchClauses);
                        // A jump raised inside a handled clause stops the search, so later clauses
                        // are not tried.
                        if (isJumpFlag()) {
                            return catchClauses;
                        }
                    }
                }
            }
        } else {
            // With no branches left, the first catch clause whose written type equals a recorded
            // name is used; a recorded IllegalArgumentException does not select catch
            // (RuntimeException e).
            if (llmMethodCreator.getExceptionsThrown().containsKey(tryBlockKey)) {
                var catchClause = findCatchClause(llmMethodCreator.getExceptionsThrown().get(tryBlockKey),
                        tryStmt.getCatchClauses());
                if (catchClause != null) {
                    handleCatchClauseExpressions(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator,
                            catchClause, catchClauses);
                }
            }
        }

        return catchClauses;
    }

    private void handleCatchClauseExpressions(List<BranchExpression> branchExpressionList,
                                              ExpressionMetadata expressionMetadata, Node parentNode,
                                              LLMMethodCreator llmMethodCreator, CatchClause clause,
                                              NodeList<CatchClause> catchClauses) {
        var exprHandler = ExpressionHandlerFactory.getExpressionHandler(clause);
        exprHandler.handleExpression(
                branchExpressionList, expressionMetadata, parentNode, llmMethodCreator
        ).forEach(node -> {
            if (node instanceof CatchClause catchClause) {
                catchClauses.add(catchClause);
            }
        });

        updateJumpFlags(exprHandler);
    }

    private CatchClause findCatchClause(Set<String> exceptionsThrown, NodeList<CatchClause> catchClauses) {
        Optional<CatchClause> catchClause = catchClauses.stream()
                .filter(candidate -> exceptionsThrown.contains(candidate.getParameter().getTypeAsString()))
                .findFirst();

        return catchClause.orElse(null);
    }
}
