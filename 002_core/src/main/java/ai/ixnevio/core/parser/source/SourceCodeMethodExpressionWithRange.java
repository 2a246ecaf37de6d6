/*
 * Ties a method signature to a MethodExpressionRange built from that signature's text and the
 * parser range.
 */
package ai.ixnevio.core.parser.source;

import com.github.javaparser.Range;

import lombok.Getter;

@Getter
public class SourceCodeMethodExpressionWithRange {

    private final MethodSignature method;
    private final MethodExpressionRange range;

    public SourceCodeMethodExpressionWithRange(MethodSignature methodSignature,Range range) {
        this.method = methodSignature;
        // methodSignature must not be null, since its signature text is read here to build the
        // range.
        this.range = new MethodExpressionRange(methodSignature.getSignature(), range);
    }

    @Override
    public String toString() {
        return method +" - " + range;
    }

}
