package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Content for a value read from a static field named fieldName on the target type. It takes no
 * method parameters.
 */
public class StaticFieldReturnContent extends ObjectContent {

    public static final String TYPE = "static_field_return";
    private final String fieldName;

    @JsonCreator
    public StaticFieldReturnContent(@JsonProperty("target") String target,
                                    @JsonProperty("fieldName") String fieldName) {
        super(target);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Only fieldName decides fill state. A null target still counts as filled.
        return fieldName != null;
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return isFilled();
    }

    @Override
    public String buildFingerprint() {


        // Property fingerprints are written as key=fingerprint and concatenated with no separator,
        // in the map's iteration order. An empty map leaves the trailing part blank, e.g.
        // "static_field_return[T] - ".
        String fingerprint = getPropertiesMap().entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().buildFingerprint())
                .collect(Collectors.joining());

        return "%s[%s] - %s".formatted(TYPE,getTarget(),fingerprint);
    }

    @Override
    public String toString() {
        return "StaticFieldReturnContent{" +
                "target='" + getTarget() + '\'' +
                ", method='" + fieldName +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the target and fieldName only, and properties are ignored. hashCode uses
        // the same two fields, which keeps the two consistent.
        if (this == o) return true;
        if (!(o instanceof StaticFieldReturnContent)) return false;
        StaticFieldReturnContent content = (StaticFieldReturnContent) o;
        return new EqualsBuilder().append(getTarget(), content.getTarget())
                .append(fieldName, content.fieldName)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(getTarget())
                .append(fieldName)
                .toHashCode();
    }


    @Override
    public Content copy() {
        // Only the target and fieldName are passed to the new instance.
        return new StaticFieldReturnContent(getTarget(), fieldName);
    }

    @JsonIgnore
    @Override
    public List<ParameterExercised> getParameters() {
        return List.of();
    }
}
