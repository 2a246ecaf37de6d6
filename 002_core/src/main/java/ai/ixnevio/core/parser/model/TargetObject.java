/*
 * Wraps the value that builds the object a path runs on and derives a fingerprint from the
 * arguments used to create it, either a static method's or a constructor's; the fingerprint fields
 * themselves are set from outside.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
public class TargetObject {

    private final Value value;

    @Setter
    @Getter
    private HashContent fingerprint;

    @JsonIgnore
    @Setter
    @Getter
    private String fingerprintContent;

    public TargetObject(Value value) {
        this.value = value;
    }

    /**
     * Joins the argument fingerprints inside parentheses, e.g. arguments "a" and "b" give "(a,b)"
     * and no arguments give "()". Content that is neither a static method return nor a new
     * instance fails the cast with ClassCastException.
     */
    public String buildFingerprint() {
        List<ParameterExercised<?>> parameters;
        if (value.getContent() instanceof StaticMethodReturnContent content) {
            parameters = content.getParameters();
        } else {
            parameters = ((NewInstanceContent) value.getContent()).getParameters();
        }
        String paramsFingerprint = parameters.stream()
                .map(ParameterExercised::buildFingerprint)
                .collect(Collectors.joining(","));
        return "(%s)".formatted(paramsFingerprint);
    }
}
