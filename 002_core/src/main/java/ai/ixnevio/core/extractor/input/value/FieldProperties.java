/*
 * Describes one field by name, value type and generic type, with three access flags that start
 * false; Lombok adds getters, setters for the three flags only, and equality over all six fields.
 */
package ai.ixnevio.core.extractor.input.value;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class FieldProperties {
    private final String name;
    private final String valueType;
    private final String genericType;

    private boolean hasGetterOrEquivalent;
    private boolean hasSetterOrEquivalent;
    private boolean hasConstructorArgument;

    public FieldProperties(String name, String type, String genericType) {
        this.name = name;
        this.valueType = type;
        this.genericType = genericType;
    }
}
