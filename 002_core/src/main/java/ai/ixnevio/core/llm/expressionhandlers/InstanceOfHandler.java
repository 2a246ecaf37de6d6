/*
 * Turns an instanceof test into one assertion that matches the recorded branch. The assertion is
 * the test itself when it evaluated true and its negation when it evaluated false. Each call that
 * produces an assertion consumes one branch entry.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.UnitRewriteContext;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.InstanceOfExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.stmt.AssertStmt;

import java.util.List;

public class InstanceOfHandler implements ExpressionHandler {
    private final InstanceOfExpr instanceOfExpr;

    @Override
    public List<Node> handleExpression(
            final List<BranchExpression> branchExpressions,
            final ExpressionMetadata expressionMetadata,
            final Node parent,
            final UnitRewriteContext unitRewriteContext
    ) {
        // Once every recorded branch has been used up, the test yields nothing and the index stays
        // where it is.
        if (expressionMetadata.getExpressionIndex() >= branchExpressions.size()) {
            return List.of();
        }
        AssertStmt assertStmt;
        if (branchExpressions.get(expressionMetadata.getExpressionIndex()).isEvaluatedAs()) {
            assertStmt = new AssertStmt(new EnclosedExpr(instanceOfExpr.clone()));
        } else {
            // For example, x instanceof Foo taken as false becomes assert (!(x instanceof Foo)).
            assertStmt = new AssertStmt(new EnclosedExpr(new UnaryExpr(new EnclosedExpr(instanceOfExpr.clone()), UnaryExpr.Operator.LOGICAL_COMPLEMENT)));
        }
        // Advances past the consumed entry so that the next handler reads the following branch.
        expressionMetadata.setExpressionIndex(expressionMetadata.getExpressionIndex() + 1);
        return List.of(assertStmt);
    }

    public InstanceOfHandler(final InstanceOfExpr instanceOfExpr) {
        this.instanceOfExpr = instanceOfExpr;
    }
}
