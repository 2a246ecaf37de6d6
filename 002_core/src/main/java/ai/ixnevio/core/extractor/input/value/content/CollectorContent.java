/*
 * Records a stream collector call: which kind of collector it is, the class it returns, and any
 * values it carries. The convenience constructor starts with an immutable empty value list. Filled
 * means only that the return class is known, and the fingerprint combines the kind, the return
 * class and the value fingerprints. Equality and hashing are field-by-field, and canEqual lets
 * subclasses take part in a symmetric equals.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CollectorContent extends Content {

	/**
	 * Kinds of collector this content can stand for. The name of the chosen constant starts the
	 * fingerprint.
	 */
	public enum COLLECTOR_TYPE {
		TO_LIST, TO_SET, TO_COLLECTION, JOINING, TO_MAP
	}

	public static final String TYPE = "collector";
	protected final COLLECTOR_TYPE collectorType;
	protected final String collectorReturnClass;
	protected final List<Value> values;

	@JsonCreator
	public CollectorContent(@JsonProperty("collectorType") COLLECTOR_TYPE collectorType,
			@JsonProperty("collectorReturnClass") String collectorReturnClass, @JsonProperty("values") List<Value> values) {
		this.collectorType = collectorType;
		this.collectorReturnClass = collectorReturnClass;
		this.values = values;
	}

	public CollectorContent(COLLECTOR_TYPE collectorType, String collectorReturnClass) {
		// List.of() is immutable, so values cannot be added later through getValues on an instance
		// built here.
		this(collectorType, collectorReturnClass, List.of());
	}

	@Override
	public String toString() {
		return "CollectorContent{" + "collectorType=" + this.collectorType + ", collectorReturnClass='"
				+ this.collectorReturnClass + '\'' + ", values=" + valueToString() + '}';
	}

	private String valueToString() {
		if (values.isEmpty())
			return "";
		// Skips values with a null content value; an empty list returns "" directly.
		return values.stream().filter(value -> value.getContentValue() != null).map(Value::toTextFormat).collect(Collectors.joining(","));
	}

	@Override
	public Content copy() {
		// Null values are dropped and the rest copied into a mutable ArrayList, so the copy may
		// hold fewer values and compare unequal.
		return new CollectorContent(this.collectorType, this.collectorReturnClass,
				this.values.stream().filter(Objects::nonNull).map(Value::copy).collect(Collectors.toCollection(ArrayList::new)));
	}

	@Override
	@JsonIgnore
	public boolean isFilled() {
		// Only the return class decides; the values are not inspected, and the reflection variant
		// below returns the same result.
		return this.collectorReturnClass != null;
	}
	
	@Override
	@JsonIgnore
	public boolean isFilledForReflection() {
		return isFilled();
	}

	@Override
	@JsonIgnore
	String getType() {
		return CollectorContent.TYPE;
	}

	@Override
	public String buildFingerprint() {

		final String internalValues = values.stream()
				.map(Value::buildFingerprint)
				.collect(Collectors.joining(","));

		// With TO_LIST, return class "java.util.List" and no values, the result is
		// "TO_LIST:java.util.List{}".
		return "%s:%s{%s}".formatted(collectorType.toString(), collectorReturnClass, internalValues);
	}

	public COLLECTOR_TYPE getCollectorType() {
		return collectorType;
	}

	public String getCollectorReturnClass() {
		return collectorReturnClass;
	}

	public List<Value> getValues() {
		return values;
	}

    @Override
	public boolean equals(final Object o) {
        if (o == this) {
			return true;
		}
        if (!(o instanceof CollectorContent)) {
			return false;
		}
        final CollectorContent other = (CollectorContent) o;
        // Asking the other object lets a subclass that overrides canEqual refuse equality with a
        // plain CollectorContent, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual((Object) this)) {
			return false;
		}
        final Object this$collectorType = getCollectorType();
        final Object other$collectorType = other.getCollectorType();
        // Null-safe comparison: two nulls are equal, and one null against a non-null is not.
        if (this$collectorType == null ? other$collectorType != null : !this$collectorType.equals(other$collectorType)) {
			return false;
		}
        final Object this$collectorReturnClass = getCollectorReturnClass();
        final Object other$collectorReturnClass = other.getCollectorReturnClass();
        if (this$collectorReturnClass == null ? other$collectorReturnClass != null : !this$collectorReturnClass.equals(other$collectorReturnClass)) {
			return false;
		}
        final Object this$values = getValues();
        final Object other$values = other.getValues();
        if (this$values == null ? other$values != null : !this$values.equals(other$values)) {
			return false;
		}
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CollectorContent;
    }

    @Override
	public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 standing in for a null field, so
        // the same three fields always give the same hash as equals requires.
        final int PRIME = 59;
        int result = 1;
        final Object $collectorType = getCollectorType();
        result = result * 59 + (($collectorType == null) ? 43 : $collectorType.hashCode());
        final Object $collectorReturnClass = getCollectorReturnClass();
        result = result * 59 + (($collectorReturnClass == null) ? 43 : $collectorReturnClass.hashCode());
        final Object $values = getValues();
        result = result * 59 + (($values == null) ? 43 : $values.hashCode());
        return result;
    }
}
