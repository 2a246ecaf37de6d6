/*
 * Describes a stream collector value by its kind, the class it returns and any argument values,
 * exposed under the type name "collector". Lombok supplies getters, toString and an equality that
 * includes the base class. Being filled depends only on the return class, while being fixed
 * depends only on the values.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CollectorContent extends Content {

    /**
     * The collector kinds a value can name; diff compatibility requires the same kind on both
     * sides.
     */
    public enum COLLECTOR_TYPE { TO_LIST, TO_SET, TO_COLLECTION, JOINING, TO_MAP }
    public final static String TYPE = "collector";

    protected final COLLECTOR_TYPE collectorType;
    protected final String collectorReturnClass;
    protected final List<Value> values;

    @JsonCreator
    public CollectorContent(@JsonProperty("collectorType") COLLECTOR_TYPE collectorType,
                            @JsonProperty("collectorReturnClass") String collectorReturnClass,
                            @JsonProperty("values") List<Value> values) {
        this.collectorType = collectorType;
        this.collectorReturnClass = collectorReturnClass;
        this.values = values;
    }

    public CollectorContent(COLLECTOR_TYPE collectorType, String collectorReturnClass) {
        // Starts with an immutable empty list; copy always builds a new mutable list.
        this(collectorType, collectorReturnClass, List.of());
    }

    @Override
    public CollectorContent copy() {
        // Values must be non-null; null items are dropped from the copy.
        return new CollectorContent(collectorType, collectorReturnClass, values.stream()
                .filter(Objects::nonNull)
                .map(Value::copy)
                .collect(Collectors.toCollection(ArrayList::new)));
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Item values are not consulted, so a collector with a return class counts as filled even
        // when its values are not.
        return collectorReturnClass != null;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        return values != null && values.stream().anyMatch(Value::isFixed);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() { return isFilled(); }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if (content instanceof CollectorContent other) {
            // Kind and return class must match exactly, with only the values compared through the
            // diff checker.
            return Objects.equals(collectorType, other.collectorType) &&
                    Objects.equals(collectorReturnClass, other.collectorReturnClass) &&
                    CompatibilityChecker.listsAreDiffCompatible(this.values, other.values, strict);
        } else {
            return false;
        }
    }

}
