/*
 * Models a collection value: the collection class (kept as the ObjectContent target), the
 * constructor parameters used to create it, and its element values in order. Fill and
 * private-inner-class checks cover both parameters and elements. Equality and hashing use class,
 * parameters and elements. hasSameContent compares elements only, position by position.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CollectionContent extends ObjectContent {

    public static final String TYPE = "collection";
    /**
     * Constructor arguments for the collection class, serialized under "parameters" and included
     * in equality, copy and the fill checks.
     */
    @JsonProperty("parameters")
    private final List<ParameterExercised> parameters;
    /**
     * Element values in order; entries may be null, and most methods here filter them out.
     */
    private final List<Value> values;

    @JsonCreator
    public CollectionContent(@JsonProperty("collectionClass")String collectionClass,
                             @JsonProperty("parameters")List<ParameterExercised> parameters,
                             @JsonProperty("values") List<Value> values) {
        // The collection class is stored as the superclass target; getTarget below exposes it
        // under the same JSON name "collectionClass" so it round-trips.
        super(collectionClass);
        this.parameters = parameters;
        this.values = values;
    }

    public CollectionContent(List<Value> values) {
        // Leaves the collection class null and starts with a mutable empty parameter list, so
        // isFilled can still pass on the parameter side.
        this(null, new ArrayList<>(), values);
    }

    @Override
    public List<ParameterExercised> getParameters() {
		return parameters;
	}

    @Override
    @JsonProperty("collectionClass")
    public String getTarget() {
        return super.getTarget();
    }

    @Override
    @JsonIgnore
    public String getType() {
        return CollectionContent.TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof CollectionContent collection) {
            return new EqualsBuilder()
                    .append(getTarget(), collection.getTarget())
                    .append(parameters, collection.parameters)
                    .append(values, collection.values)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).
                append(getTarget()).
                append(parameters).
                append(values).
                toHashCode();
    }

    @Override
    public String buildFingerprint() {

        // Null elements are skipped and a null class becomes an empty prefix, e.g. class
        // "java.util.ArrayList" with two elements gives "java.util.ArrayList{f1,f2}".
        final String internalValues = values.stream()
            .filter(Objects::nonNull)
            .map(Value::buildFingerprint)
            .collect(Collectors.joining(","));

        final String targetStr = (this.getTarget() != null) ? this.getTarget() : "";
        return "%s{%s}".formatted(targetStr, internalValues);
    }

    @Override
    public String toString() {

        // Elements that are null or whose content value is null are left out of the joined text.
        if(values.isEmpty())
            return "";
        
        return values.stream()
            .filter(value -> value != null && value.getContentValue() != null)
            .map(Value::toTextFormat)
            .collect(Collectors.joining(","));
    }

	@Override
	public Content copy() {

		// Parameters and elements are copied item by item into new mutable ArrayLists. Null
		// elements are dropped, so a copy can be shorter than its source and then compares
		// unequal.
		return new CollectionContent(
				this.getTarget(),
                this.parameters.stream().map(ParameterExercised::copy).collect(Collectors.toCollection(ArrayList::new)),
				this.values.stream().filter(Objects::nonNull).map(Value::copy).collect(Collectors.toCollection(ArrayList::new)));
	}

	@Override
	@JsonIgnore
	public boolean isFilled() {
        // Both lists must be non-null and every entry filled. Null elements are ignored, and empty
        // lists count as filled.
        return (this.parameters != null && this.parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled)) &&
                (this.values != null && this.values.stream().filter(Objects::nonNull).allMatch(Value::isFilled));
	}

	@Override
    @JsonIgnore
	public boolean isFilledForReflection() {
        return (this.parameters != null && this.parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection)) &&
                (this.values != null && this.values.stream().filter(Objects::nonNull).allMatch(Value::isFilledForReflection));
	}
    
    @Override
    @JsonIgnore
	public boolean hasSomePrivateInnerClassInside() {
        // True as soon as one parameter value or one non-null element reports a private inner
        // class.
        return (this.parameters != null && this.parameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside)) ||
                (this.values != null && this.values.stream().filter(Objects::nonNull).anyMatch(Value::isHasSomePrivateInnerClassInside));
	}

    @Override
	public boolean hasSameContent(Content obj) {
		if(obj instanceof CollectionContent instance) {
			if(instance.getValues().size() != this.getValues().size())
				return false;
			// Compares elements by position only; the collection class and parameters are not
			// considered, and a null element on either side counts as a mismatch.
			for(var i=0; i < instance.getValues().size(); i++) {
				if(Content.valuesDoNotHasSameContent(instance.getValues().get(i), this.getValues().get(i)) )
					return false;
			}
			return true;
		}
        return false;
	}

	public List<Value> getValues() {
		return values;
	}
}
