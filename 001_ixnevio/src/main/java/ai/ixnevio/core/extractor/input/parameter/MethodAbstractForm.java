package ai.ixnevio.core.extractor.input.parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The abstract form of one method: its name and signature and the abstract form of each path.
 */
@Getter
@EqualsAndHashCode
public class MethodAbstractForm {

    private final String name;
    private final String sourceCodeSignature;
    private final List<PathAbstractForm> paths;

    @JsonCreator
    public MethodAbstractForm(@JsonProperty("name") String name,
                              @JsonProperty("sourceCodeSignature") String sourceCodeSignature,
                              @JsonProperty("paths") List<PathAbstractForm> paths) {
        this.name = name;
        this.sourceCodeSignature = sourceCodeSignature;
        this.paths = paths;
    }
}
