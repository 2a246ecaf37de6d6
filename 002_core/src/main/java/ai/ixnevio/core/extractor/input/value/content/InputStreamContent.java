/*
 * Models an input stream value: an optional stream class, the values it yields, and constructor
 * parameters. The fill checks, toString and the fingerprint work over the values only. Equality
 * and hashing use the class and values and leave the parameters out. copy duplicates the values
 * but hands the same parameter list to the new instance.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class InputStreamContent extends Content {

    public static final String TYPE = "inputStream";
    private final String inputStreamClass;
    private final List<Value> values;
    /**
     * Carried through the constructor and copy but ignored by equals, hashCode, the fingerprint
     * and the fill checks.
     */
    private final List<ParameterExercised> parameters;

    @JsonCreator
    public InputStreamContent(@JsonProperty("inputStreamClass") String inputStreamClass,
                              @JsonProperty("values") List<Value> values,
							  @JsonProperty("parameters") List<ParameterExercised> parameters) {
        this.inputStreamClass = inputStreamClass;
        this.values = values;
		this.parameters = parameters;
    }
    
    public InputStreamContent(List<Value> values) {
		// Leaves both the stream class and the parameters null.
		this(null, values, null);
	}
	
	public String getInputStreamClass() {
		return inputStreamClass;
	}
	
	public List<Value> getValues() {
		return values;
	}

	@Override
	@JsonIgnore
    String getType() {
        return InputStreamContent.TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof InputStreamContent inputStreamContent) {
            // Two streams with the same class and values are equal even when their parameters
            // differ.
            return new EqualsBuilder()
                    .append(inputStreamClass, inputStreamContent.inputStreamClass)
                    .append(values, inputStreamContent.values)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).
                append(inputStreamClass).
                append(values).
                toHashCode();
    }

	@Override
    public String buildFingerprint() {

        // A null class becomes an empty prefix, e.g. class "java.io.ByteArrayInputStream" with one
        // value gives "java.io.ByteArrayInputStream{f}".
        final String internalValues = values.stream()
            .map(Value::buildFingerprint)
            .collect(Collectors.joining(","));

        final String targetStr = (this.inputStreamClass != null) ? this.inputStreamClass : "";
        return "%s{%s}".formatted(targetStr, internalValues);
    }

	@Override
	public String toString() {

		// Values with a null content value are skipped when joining.
		if(values.isEmpty())
            return "";
        return values.stream()
                .filter(value -> value.getContentValue() != null)
                .map(Value::toTextFormat)
                .collect(Collectors.joining(","));
	}

	@Override
	public Content copy() {
		// Values are copied one by one, but the parameter list reference is passed as is, so the
		// original and the copy share it.
		return new InputStreamContent(this.inputStreamClass,
				this.values.stream().map(Value::copy).collect(Collectors.toCollection(ArrayList::new)), this.parameters);
	}

	@Override
	@JsonIgnore
	public boolean isFilled() {
		// A null value list is not filled; an empty list is, since allMatch over nothing is true.
		return (this.values != null && this.values.stream().allMatch(Value::isFilled));
	}
	
	@Override
	@JsonIgnore
	public boolean isFilledForReflection() {
		return (this.values != null && this.values.stream().allMatch(Value::isFilledForReflection));
	}

	public List<ParameterExercised> getParameters() {
		return parameters;
	}
}
