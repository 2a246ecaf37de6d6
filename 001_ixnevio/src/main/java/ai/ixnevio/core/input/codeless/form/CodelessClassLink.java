package ai.ixnevio.core.input.codeless.form;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Marks the span [start, end) of a codeless expression that names a class, so the editor can link
 * it to fullClassName.
 */
@Data
@AllArgsConstructor
public class CodelessClassLink {

    private int start;
    private int end;
    private String fullClassName;

    /**
     * A new link of the same kind with the same values, so the copy's span can be moved without
     * touching this one.
     */
    public CodelessClassLink copy() {
        return new CodelessClassLink(start, end, fullClassName);
    }
}
