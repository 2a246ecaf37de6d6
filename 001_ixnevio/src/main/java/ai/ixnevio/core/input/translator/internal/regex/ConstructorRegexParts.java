/*
 * Mutable Lombok holder for a class name, parameters, static method name and throws text.
 */
package ai.ixnevio.core.input.translator.internal.regex;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ConstructorRegexParts {

    private String className;
    private String parameters;
    private String staticMethodName;
    private String exceptionsFromThrows;

}
