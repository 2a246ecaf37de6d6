/*
 * Adds the field name to a class link; equality and text form also cover the inherited span and
 * class name.
 */
package ai.ixnevio.core.input.codeless.form;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A link whose span names a field of fullClassName.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CodelessFieldLink extends CodelessClassLink {

    private String fieldName;

    public CodelessFieldLink(int start, int end, String fullClassName, String fieldName) {
        super(start, end, fullClassName);
        this.fieldName = fieldName;
    }

    /**
     * Overrides the parent's copy so a copied link stays a field link and keeps fieldName.
     */
    @Override
    public CodelessFieldLink copy() {
        return new CodelessFieldLink(getStart(), getEnd(), getFullClassName(), fieldName);
    }
}
