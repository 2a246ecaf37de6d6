/*
 * Records one evaluated branch condition: its line, source text, range, the boolean outcome and
 * the internal method name. The first constructor also keeps the parsed JavaParser node. Jackson
 * uses the second constructor, which has no node and reads the range from text. The node is
 * excluded from JSON, equality and toString, so a deserialized instance equals an in-memory one
 * with the same data.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.parser.source.ExpressionPosition;
import ai.ixnevio.core.parser.source.ExpressionRange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.javaparser.ast.expr.Expression;

import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class BranchExpression {

    private final int lineNumber;

    private final String expression;

    private final ExpressionRange range;

    private final boolean evaluatedAs;

    private final String internalMethodName;

    @JsonIgnore
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private final Expression expr;

    /**
     * Marked ignored so Jackson uses the other constructor, which can be built from JSON.
     */
    @JsonIgnore
    public BranchExpression(int lineNumber, String expression, ExpressionRange range, boolean evaluatedAs, String internalMethodName, Expression expr) {
        this.lineNumber = lineNumber;
        this.expression = expression;
        this.range = range;
        this.evaluatedAs = evaluatedAs;
        this.internalMethodName = internalMethodName;
        this.expr = expr;
    }

    @JsonCreator
    public BranchExpression(
            @JsonProperty("lineNumber") int lineNumber,
            @JsonProperty("expression") String expression,
            @JsonProperty("range") String range,
            @JsonProperty("evaluatedAs") boolean evaluatedAs,
            @JsonProperty("internalMethodName") String internalMethodName
    ) {
        this.lineNumber = lineNumber;
        this.expression = expression;
        this.range = deserializeRange(range);
        this.evaluatedAs = evaluatedAs;
        this.internalMethodName = internalMethodName;
        // A deserialized expression never has a parsed node, so this field stays null.
        expr = null;
    }

    /**
     * Removes spaces, splits on runs of parentheses, dashes and commas, and needs exactly four
     * numeric pieces: start line, start column, end line, end column. For example "(3,5)-(3,20)"
     * yields positions (3,5) and (3,20). Empty or blank text, a wrong piece count or a non-numeric
     * piece gives null.
     */
    private ExpressionRange deserializeRange ( String range ) {
        if ( StringUtils.isEmpty(range) || StringUtils.isWhitespace(range) )
            return null;
        String[] split = range.replace(" ", "").split("[()\\-,]+", -1);
        List<String> parts = Arrays.stream(split)
                .filter(s -> !s.isEmpty())
                .toList();
        if(parts.size() != 4)
            return null;
        if(isNotInteger(parts.get(0)) ||  isNotInteger(parts.get(1)) || isNotInteger(parts.get(2)) || isNotInteger(parts.get(3)) )
            return null;
        return new ExpressionRange(
                new ExpressionPosition(Integer.parseInt(parts.get(0)), Integer.parseInt(parts.get(1))),
                new ExpressionPosition(Integer.parseInt(parts.get(2)), Integer.parseInt(parts.get(3)))
        );
    }

    public boolean isNotInteger(String str) {
        return !NumberUtils.isCreatable(str);
    }

    /**
     * Combines the condition text and its outcome, for example "[a > 0:true]", so the same
     * condition taken both ways gives two different fingerprints.
     */
    public String buildFingerprint() {
        return "[%s:%s]".formatted(expression, evaluatedAs);
    }

}
