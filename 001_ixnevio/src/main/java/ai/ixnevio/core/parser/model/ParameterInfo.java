/*
 * Holds one method parameter as the parser models it: its name, the variable the argument comes
 * from, and its value. It also carries a fingerprint and its source text, which stay null until
 * set from outside. Annotations are added to its list after construction.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Fixes the JSON field order. Annotations come last and are left out when the list is empty.
 */
@JsonPropertyOrder({"name", "variableName", "fingerprint", "value", "parameterAnnotations"})
@EqualsAndHashCode
public class ParameterInfo {

    // Lombok equality covers every field except the annotation list. Setting the fingerprint or
    // its content therefore changes equals and hashCode.
    @Getter
    private final String name;

    // Name of the variable the argument comes from, e.g. "target" for the object under test.
    @Getter
    private final String variableName;

    @Getter
    private final Value value;

    @Getter
    private HashContent fingerprint;

    @Getter
    @JsonIgnore
    private String fingerprintContent;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Getter
    @EqualsAndHashCode.Exclude
    private final List<Annotation> parameterAnnotations;

    // The annotation list always starts as an empty mutable list, never null, so callers can
    // append to it directly.
    public ParameterInfo(String name, String variableName, Value value) {
        this.name = name;
        this.variableName = variableName;
        this.value = value;
        this.parameterAnnotations = new ArrayList<>();
    }

    // Shows the value type before the name, e.g. "int count". Throws if the value is null.
    public String toString() {
        return value.getValueType() + " " + name;
    }

    public void setFingerprint(HashContent fingerprint) {
        this.fingerprint = fingerprint;
    }

    @JsonIgnore
    public void setFingerprintContent(String fingerprintContent) {
        this.fingerprintContent = fingerprintContent;
    }
}
