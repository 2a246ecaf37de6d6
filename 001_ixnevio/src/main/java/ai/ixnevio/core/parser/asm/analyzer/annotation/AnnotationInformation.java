/*
 * Holds an annotation's class name and its element values as strings; both fields are final, so
 * Lombok generates a constructor and getters but no setters.
 */
package ai.ixnevio.core.parser.asm.analyzer.annotation;

import java.util.Map;

import lombok.Data;

@Data
public class AnnotationInformation {
    private final String completeName;
    private final Map<String, String> values;
}
