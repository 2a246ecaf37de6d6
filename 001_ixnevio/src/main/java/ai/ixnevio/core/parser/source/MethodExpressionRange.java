/*
 * Pairs a method signature with its source range, turning an incoming Range into an
 * ExpressionRange made of begin and end positions. The constructor is also Jackson's entry point
 * for building one.
 */
package ai.ixnevio.core.parser.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class MethodExpressionRange {

    private final String signature;
    private final ExpressionRange range;

    @JsonCreator
    public MethodExpressionRange(@JsonProperty("signature") String signature,@JsonProperty("range") Range range) {
        this.signature = signature;

        // A missing range leaves the field null instead of throwing, so only the signature is
        // required.
        if (range != null) {
            ExpressionPosition begin = new ExpressionPosition(range.getBeginLine(), range.getBeginColumn());
            ExpressionPosition end = new ExpressionPosition(range.getEndLine(), range.getEndColumn());
            this.range = new ExpressionRange(begin, end);
        } else {
            this.range = null;
        }
    }
}
