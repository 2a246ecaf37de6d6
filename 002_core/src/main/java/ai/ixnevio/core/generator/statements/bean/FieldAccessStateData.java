package ai.ixnevio.core.generator.statements.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Constructor arguments follow field order: owner, field name, then value.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class FieldAccessStateData extends StateData {
    /**
     * This refers to the owner of the field
     */
    private String ownerInstance;
    private String fieldName;
    private String fieldValue;
}
