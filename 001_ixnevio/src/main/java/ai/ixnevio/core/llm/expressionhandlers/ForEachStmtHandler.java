/*
 * Replays a for-each loop along one recorded path. The branch entry at the metadata's current
 * index gives an assert stating whether the iterable was empty, and the index is then advanced. If
 * the loop was not entered, only the assert is returned. Otherwise a copy of the loop header is
 * built, its variable is declared with the method creator while the body handler runs, and the
 * rebuilt body replaces an empty placeholder. Jump flags are taken from the body, then break and
 * continue are cleared.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.common.exception.AbstractFormException;
import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.stmt.AssertStmt;
import com.github.javaparser.ast.stmt.EmptyStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class ForEachStmtHandler extends AbstractExpressionHandler {

    private final ForEachStmt forEachStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode, LLMMethodCreator llmMethodCreator) {
        // An index past the end means the recorded path has fewer branch entries than the code has
        // branches, so the handler fails instead of reading outside the list.
        if (expressionMetadata.getExpressionIndex() >= branchExpressionList.size()) {
            throw new AbstractFormException("For each statement branch condition not found in the list");
        }

        BranchExpression branchExpression = branchExpressionList.get(expressionMetadata.getExpressionIndex());

        // The assert records whether the loop was entered. For `for (x : items)` over an array,
        // true gives `assert (items.length > 0);` and false gives `assert (items.length == 0);`.
        // Over a collection `items.size()` takes the place of `items.length`.
        AssertStmt assertStmt = new AssertStmt(
            new EnclosedExpr(
                new BinaryExpr(
                    isArray(forEachStmt.getIterable())
                        ? new FieldAccessExpr(forEachStmt.getIterable().clone(), "length")
                        : new MethodCallExpr(forEachStmt.getIterable().clone(), "size"),
                    new IntegerLiteralExpr("0"),
                    branchExpression.isEvaluatedAs() ? BinaryExpr.Operator.GREATER : BinaryExpr.Operator.EQUALS
                )
            )
        );
        assertStmt.setParentNode(parentNode);

        // The index advances before the body is handled, so branches inside the body read the
        // entries that follow this one.
        expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);

        if (!branchExpression.isEvaluatedAs()) {
            return List.of(assertStmt);
        }

        // EmptyStmt is only a placeholder; it is replaced by the handled body below when that
        // returns a statement.
        ForEachStmt newForEachStmt = new ForEachStmt(
            forEachStmt.getVariable().clone(),
            forEachStmt.getIterable().clone(),
            new EmptyStmt()
        );
        newForEachStmt.setParentNode(parentNode);

        // The loop variable is known to the method creator only while the body is handled, and it
        // is removed again afterwards.
        ExpressionHandlerUtil.addDeclaredVariables(llmMethodCreator, forEachStmt.getVariable().getVariables());

        AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(forEachStmt.getBody());
        List<Node> expression = exprHandler.handleExpression(branchExpressionList, expressionMetadata, newForEachStmt, llmMethodCreator);

        // Update body
        expression.forEach(exp -> {
            // Each returned statement replaces the body, so when there are several, the last one
            // is kept.
            if (exp instanceof Statement statement) {
                newForEachStmt.setBody(statement);
            }
        });

        ExpressionHandlerUtil.removeDeclaredVariables(llmMethodCreator, forEachStmt.getVariable().getVariables());

        updateJumpFlags(exprHandler);
        // Break and continue flags are cleared after the body's flags are copied, so a jump inside
        // this loop does not mark the enclosing code.
        resetBreakFlag();
        resetContinueFlag();

        return List.of(assertStmt, newForEachStmt);
    }

    /**
     * An iterable whose type cannot be resolved is taken as an array.
     */
    private static boolean isArray(Expression iterable) {
        try {
            // Resolution can throw, for example when no symbol solver is set or the type is
            // unknown. Those cases fall back to `length`.
            return iterable.calculateResolvedType().isArray();
        } catch (Exception ex) {
            return true;
        }
    }
}
