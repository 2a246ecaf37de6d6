/*
 * Holds a type name and its optional generic part; the one-argument constructor leaves the generic
 * part null.
 */
package ai.ixnevio.core.input.translator.internal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class ExtractedType {

    private String type;
    private String genericType;

    public ExtractedType(String type) {
        this.type = type;
    }
}
