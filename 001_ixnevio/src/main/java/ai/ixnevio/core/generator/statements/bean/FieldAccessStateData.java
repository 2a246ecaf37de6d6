/*
 * Holds owner instance, field name and field value of a field access; the constructor takes them
 * in that order.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@Data
public class FieldAccessStateData extends StateData {

    private String ownerInstance;
    private String fieldName;
    private String fieldValue;
}
