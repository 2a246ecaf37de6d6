/*
 * Immutable record of one branch read from YAML: Jackson builds it through the annotated
 * constructor, matching the keys expression, lineNumber and internalMethodName, while Lombok's
 * @Data adds getters, equals, hashCode and toString.
 */
package ai.ixnevio.core.input.yaml.variables;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class BranchYaml {
    private final String expression;
    private final Integer lineNumber;
    private final String internalMethodName;

    @JsonCreator
    public BranchYaml(@JsonProperty("expression") String expression, @JsonProperty("lineNumber") Integer lineNumber,
            @JsonProperty("internalMethodName") String internalMethodName) {
        this.expression = expression;
        this.lineNumber = lineNumber;
        this.internalMethodName = internalMethodName;
    }
}
