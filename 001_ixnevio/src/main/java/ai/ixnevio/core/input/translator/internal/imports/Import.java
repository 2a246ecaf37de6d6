/*
 * Immutable pair of a type's full name and the short name ImportsHandler.add returns for it.
 */
package ai.ixnevio.core.input.translator.internal.imports;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class Import {

    private final String fullName;
    private final String simpleClassName;

    public Import(String fullName, String simpleClassName) {
        this.fullName = fullName;
        this.simpleClassName = simpleClassName;
    }
}
