/*
 * Pairs a method's description with a range labelled by that method's signature, which is built in
 * the constructor. toString joins the two with a dash.
 */
package ai.ixnevio.core.parser.source;

import lombok.Getter;

public class SourceCodeMethodExpressionWithRange {

    @Getter
    private final SourceCodeMethodInfo method;

    @Getter
    private final MethodExpressionRange range;

    public SourceCodeMethodExpressionWithRange(SourceCodeMethodInfo method, Range range){

        this.method = method;

        this.range = new MethodExpressionRange(method.getSignature(), range);
    }

    @Override
    public String toString() {
        return method + " - "+ range;
    }
}
