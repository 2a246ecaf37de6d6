package ai.ixnevio.core.parser.model;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@JsonPropertyOrder({"name", "fingerprint", "value", "parameterAnnotations"})
@EqualsAndHashCode
public class ParameterInfo {

    @Getter
    private final String name;

    @Getter
    private final Value value;

    // Fingerprint fields take part in equals and hashCode, so setting them changes the hash.
    @Getter
    private HashContent fingerprint;

    @Getter
    @JsonIgnore
    private String fingerprintContent;

    // Annotations are excluded from equality. The same name and value compare equal whatever the
    // annotations.
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Getter
    @EqualsAndHashCode.Exclude
    private final List<Annotation> parameterAnnotations;

    public ParameterInfo(String name, Value value, List<Annotation> parameterAnnotations) {
        this.name = name;
        this.value = value;
        this.parameterAnnotations = parameterAnnotations;
    }

    public String toString() {
        return value.getValueType() + " " + name;
    }

    // Name and value fingerprint only, e.g. "count=" followed by the value's fingerprint.
    public String buildFingerprint()
    {
        return "%s=%s".formatted(name, value.buildFingerprint());
    }

    public void setFingerprint(HashContent fingerprint) {
        this.fingerprint = fingerprint;
    }

    @JsonIgnore
    public void setFingerprintContent(String fingerprintContent) {
        this.fingerprintContent = fingerprintContent;
    }
}
