package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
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

/**
 * Rewrites a for-each loop as an assert on the iterable's length (its size() for a collection). If
 * the loop body is taken, it also returns a copy of the loop whose body is rebuilt from the
 * recorded branches.
 */
public class ForEachHandler implements ExpressionHandler {
    private final ForEachStmt forEachStmt;

    @Override
    public List<Node> handleExpression(List<BranchExpression> branchExpressions, ExpressionMetadata expressionMetadata, Node parent, final UnitRewriteContext unitRewriteContext) {

        BranchExpression branchExpression = branchExpressions.get(expressionMetadata.getExpressionIndex());
        // asserts on the iterable's length (an array's length field, a collection's size()): greater
        // than zero if the loop body runs, zero otherwise
        AssertStmt assertStmt = new AssertStmt(new EnclosedExpr(new BinaryExpr(isArray(forEachStmt.getIterable()) ? new FieldAccessExpr(forEachStmt.getIterable().clone(), "length") : new MethodCallExpr(forEachStmt.getIterable().clone(), "size"), new IntegerLiteralExpr("0"), branchExpression.isEvaluatedAs() ? BinaryExpr.Operator.GREATER : BinaryExpr.Operator.EQUALS)));
        assertStmt.setParentNode(parent);
        // Consumes this loop's branch entry before the body is rebuilt, so that handlers inside
        // the body read the next entry.
        expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);

        ForEachStmt newForEachStmt = new ForEachStmt(forEachStmt.getVariable().clone(), forEachStmt.getIterable().clone(), new EmptyStmt());
        newForEachStmt.setParentNode(parent);
        // When the loop is not entered, only the assert is returned and the empty loop copy is
        // dropped.
        if (!branchExpression.isEvaluatedAs()) {
            return List.of(assertStmt);
        }
        // Each Statement replaces the body in turn, so only the last one returned is kept.
        ExpressionHandlerFactory.createHandler(forEachStmt.getBody()).handleExpression(branchExpressions, expressionMetadata, newForEachStmt, unitRewriteContext).forEach(node -> {
            if (node instanceof Statement statement) {
                newForEachStmt.setBody(statement);
            }
        });
        return List.of(assertStmt, newForEachStmt);
    }

    /**
     * An iterable whose type cannot be resolved is taken as an array.
     */
    private static boolean isArray(Expression iterable) {
        try {
            return iterable.calculateResolvedType().isArray();
        } catch (Exception ex) {
            return true;
        }
    }

    public ForEachHandler(final ForEachStmt forEachStmt) {
        this.forEachStmt = forEachStmt;
    }
}
