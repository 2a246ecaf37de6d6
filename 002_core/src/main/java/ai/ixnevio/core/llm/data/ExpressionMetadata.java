/*
 * Holds an expression index; Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package ai.ixnevio.core.llm.data;

import lombok.Data;

@Data
public class ExpressionMetadata {
    private int expressionIndex;

    public ExpressionMetadata(int expressionIndex) {
        this.expressionIndex = expressionIndex;
    }

}
