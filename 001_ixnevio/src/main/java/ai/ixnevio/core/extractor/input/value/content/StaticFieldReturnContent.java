/*
 * Describes a value obtained by reading a static field, given by a target string and a field name,
 * both read from JSON through the Jackson creator. It counts as filled, for plain and reflective
 * use alike, once a field name is present. It exposes no parameters, and its equality, hashing and
 * copying rest on the target and field name alone.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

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
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Only the field name is checked, so a null target still counts as filled.
        return fieldName != null;
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return isFilled();
    }

    // Besides the target and properties, the field read must be the same.
    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        // Objects.equals lets two contents whose field names are both null match; any other
        // Content subtype fails the instanceof test before the superclass check runs.
        return content instanceof StaticFieldReturnContent other
                && super.isDiffCompatibleWith(other, strict)
                && Objects.equals(fieldName, other.fieldName);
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
        if (this == o) return true;
        if (!(o instanceof StaticFieldReturnContent)) return false;
        StaticFieldReturnContent content = (StaticFieldReturnContent) o;
        // Only target and field name are compared, matching the two inputs of the hash below, so
        // equal instances hash equally.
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
        // The same target and field name strings are passed on; String is immutable, so the copy
        // needs nothing deeper.
        return new StaticFieldReturnContent(getTarget(), fieldName);
    }

    @JsonIgnore
    @Override
    public List<ParameterExercised> getParameters() {
        // A field read takes no arguments, so this is an empty immutable list.
        return List.of();
    }
}
