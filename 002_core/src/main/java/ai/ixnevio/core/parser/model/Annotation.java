/*
 * Holds an annotation as its fully qualified class name plus a map of element names to string
 * values.
 */
package ai.ixnevio.core.parser.model;

import java.util.Map;

public class Annotation {
    private final String fullClassName;
    private final Map<String, String> values;

    public String getFullClassName() {
        return fullClassName;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * The map is stored as passed and not copied, so later changes to it show through getValues.
     */
    public Annotation(String fullClassName, Map<String, String> values) {
        this.fullClassName = fullClassName;
        this.values = values;
    }
}
