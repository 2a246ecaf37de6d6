/*
 * Adds the method name to a class link; equality and text form also cover the inherited span and
 * class name.
 */
package ai.ixnevio.core.input.codeless.form;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A link whose span names a method of fullClassName.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CodelessMethodLink extends CodelessClassLink {

    private String methodName;

    public CodelessMethodLink(int start, int end, String fullClassName, String methodName) {
        super(start, end, fullClassName);
        this.methodName = methodName;
    }

    /**
     * Overrides the parent's copy so a copied link stays a method link and keeps methodName.
     */
    @Override
    public CodelessMethodLink copy() {
        return new CodelessMethodLink(getStart(), getEnd(), getFullClassName(), methodName);
    }
}
