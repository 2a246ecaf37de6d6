/*
 * Wraps a fully qualified class name read from JSON and derives its package part on demand.
 */
package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class TargetClass {
    @Getter
    private final String fullClassName;

    public TargetClass(@JsonProperty("fullClassName") String fullClassName) {
        this.fullClassName = fullClassName;
    }

    @JsonIgnore
    public String getPackageName() {
        // Cuts at the last dot, so "a.b.C" gives "a.b"; null or an undotted name gives an empty
        // string.
        if (fullClassName != null && fullClassName.contains(".")) {
            return fullClassName.substring(0, fullClassName.lastIndexOf("."));
        }
        return "";
    }
}
