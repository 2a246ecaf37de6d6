/*
 * Describes a field to declare in a test: type, generic type, name, mock name and whether mock
 * fields are needed at class level.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class FieldStateData extends StateData {
    private String type;
    private String genericType;
    private String fieldName;
    private String mockName;
    private boolean necessaryMockFieldsAtClassLevel;
}
