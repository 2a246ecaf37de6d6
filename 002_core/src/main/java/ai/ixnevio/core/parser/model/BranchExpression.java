/*
 * Records one branch condition met during parsing: its line, source text, range, the boolean
 * outcome taken, and the internal method name. A fingerprint string is built from the text and
 * outcome.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.parser.source.ExpressionRange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.javaparser.ast.expr.Expression;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public class BranchExpression {
    private final int lineNumber;
    private final String expression;
    private final ExpressionRange range;
    private final boolean evaluatedAs;
    private final String internalMethodName;
    /**
     * The JavaParser node is kept only in memory. It is skipped by equals, hashCode, toString and
     * JSON, so two branches with equal data compare equal even when their nodes differ.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnore private final Expression expr;

    @JsonCreator
    public BranchExpression(
            @JsonProperty("lineNumber") int lineNumber,
            @JsonProperty("expression") String expression,
            @JsonProperty("range") ExpressionRange range,
            @JsonProperty("evaluatedAs") boolean evaluatedAs,
            @JsonProperty("internalMethodName") String internalMethodName,
            Expression expr) {
        this.lineNumber = lineNumber;
        this.expression = expression;
        this.range = range;
        this.evaluatedAs = evaluatedAs;
        this.internalMethodName = internalMethodName;
        this.expr = expr;
    }

    /**
     * Joins the text and outcome, e.g. "x > 0" taken as false gives "[x > 0:false]".
     */
    public String buildFingerprint()
    {
        return "[%s:%s]".formatted(expression, evaluatedAs);
    }
}
