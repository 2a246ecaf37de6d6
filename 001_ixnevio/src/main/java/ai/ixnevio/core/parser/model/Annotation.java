/*
 * Holds an annotation's full class name and its attribute values as strings. It cannot be changed
 * after construction. The JsonCreator constructor lets Jackson rebuild it from the "fullClassName"
 * and "values" properties.
 */
package ai.ixnevio.core.parser.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;

@Getter
public class Annotation {

    private final String fullClassName;

    private final Map<String, String> values;

    @JsonCreator
    public Annotation(@JsonProperty("fullClassName") String fullClassName,
            @JsonProperty("values") Map<String, String> values) {
        this.fullClassName = fullClassName;
        // The map is stored as passed, so changes the caller later makes to it show through here.
        this.values = values;
    }

}
