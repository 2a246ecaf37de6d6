/*
 * Describes a field whose value changed. It records the field's final value and how a test can
 * read it back: a read method, whether that method is static, and its access modifier.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.common.constants.AccessModifiers;
import ai.ixnevio.core.extractor.input.value.Value;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FieldChanged {
    private final String fieldName;
    private final Value finalStateValue;
    private String readMethodForField;
    private boolean staticReadMethodForField;
    private AccessModifiers readMethodModifier;

    /**
     * The read method's modifier is not a constructor argument. It stays null until
     * setReadMethodModifier is called.
     */
    public FieldChanged(String fieldName, Value finalStateValue, String readMethodForField, boolean staticReadMethodForField) {
        this.fieldName = fieldName;
        this.finalStateValue = finalStateValue;
        this.readMethodForField = readMethodForField;
        this.staticReadMethodForField = staticReadMethodForField;
    }
}
