/*
 * Holds one mutable expression index, with Lombok-generated accessors, equality and constructor.
 */
package ai.ixnevio.core.llm.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ExpressionMetadata {
    private int expressionIndex;
}
