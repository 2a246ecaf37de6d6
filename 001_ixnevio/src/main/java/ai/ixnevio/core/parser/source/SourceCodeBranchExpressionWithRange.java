/*
 * Holds a branch condition's text, its begin and end positions, and the JavaParser expression it
 * came from.
 */
package ai.ixnevio.core.parser.source;

import com.github.javaparser.ast.expr.Expression;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equality and hashCode cover the text, the range and the expression, so an instance stored in a
 * hash set must not be merged after insertion.
 */
@Getter
@EqualsAndHashCode
public class SourceCodeBranchExpressionWithRange {

    private String expression;

    private ExpressionRange expressionRange;

    private Expression exp;

    public SourceCodeBranchExpressionWithRange(String expression, Range range, Expression exp){

        this.exp = exp;
        this.expression = expression;
        createExpressionRange(range);
    }

    /**
     * A null range leaves expressionRange null.
     */
    private void createExpressionRange(Range range){

        if( range != null) {
            ExpressionPosition begin = new ExpressionPosition(range.getBeginLine(), range.getBeginColumn());
            ExpressionPosition end = new ExpressionPosition(range.getEndLine(), range.getEndColumn());
            this.expressionRange = new ExpressionRange(begin, end);
        } else {

            this.expressionRange = null;
        }
    }

    /**
     * Merges another switch label into this branch: text A followed by B becomes "A or B". The
     * range is replaced by the new one, not widened.
     */
    public void addSwitchExpression(String newExpression, Range newRange) {

        this.expression += " or "+newExpression;
        createExpressionRange(newRange);
    }
    @Override
    public String toString(){
        return "BranchExpr{"
            +"expr='"+this.expression+"'"
            +", range="+this.expressionRange
            +"}";
    }
}
