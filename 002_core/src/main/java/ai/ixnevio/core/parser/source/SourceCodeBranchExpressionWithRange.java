/*
 * Pairs a branch expression's source text and AST node with an optional line and column range.
 * addSwitchExpression can later extend the text and replace the range.
 */
package ai.ixnevio.core.parser.source;

import com.github.javaparser.Range;
import com.github.javaparser.ast.expr.Expression;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class SourceCodeBranchExpressionWithRange {

    private String expression;
    private ExpressionRange expressionRange;
    private Expression exp;

    public SourceCodeBranchExpressionWithRange(String expr, Range expressionRange,Expression exp) {
        this.exp=exp;
        this.expression = expr;
        createExpressionRange(expressionRange);
    }

    private void createExpressionRange(Range expressionRange) {
        // A null parser range leaves the stored range null instead of throwing.
        if (expressionRange != null) {
            ExpressionPosition thenBegin = new ExpressionPosition(expressionRange.begin.line,
                    expressionRange.begin.column);
            ExpressionPosition thenEnd = new ExpressionPosition(expressionRange.end.line,
                    expressionRange.end.column);
            this.expressionRange = new ExpressionRange(thenBegin, thenEnd);
        } else {
            this.expressionRange = null;
        }
    }

    public void addSwitchExpression(String switchCaseExpr, Range createExpressionRange) {
        // Starting from "a" and adding "b" gives "a or b"; the range is replaced by the new case's
        // range rather than widened.
        this.expression = expression + " or " + switchCaseExpr;
        createExpressionRange(createExpressionRange);
    }

    @Override
    public String toString() {
        return "BranchExpr{" +
                "expr='" + expression + '\'' +
                ", range=" + expressionRange +
                '}';
    }
}
