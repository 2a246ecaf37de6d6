/*
 * Describes a value built by calling a constructor of the target type with ParameterExercised
 * arguments, plus a map of named property values held in the parent. Besides the arguments it
 * records a privateConstructor flag, a list of thrown exception names, a createdByTargetCode flag
 * and the nullable notHasAnyGetterMethodPresent flag. The JSON creator is the full constructor,
 * and the shorter ones fill in defaults and funnel into it. The filled and private-inner-class
 * checks walk both the argument values and the property values.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NewInstanceContent extends ObjectContent {
    public static final String TYPE = "new";

    @JsonProperty("parameters")
    private final List<ParameterExercised> parameters;

    private final boolean privateConstructor;

    /**
     * A Boolean rather than a boolean, so it can be null. The creator reads it from JSON, the
     * shorter constructors leave it null, and the setter may change it later.
     */
    private Boolean notHasAnyGetterMethodPresent;

    private final List<String> thrownExceptions;

    private final boolean createdByTargetCode;

    @JsonCreator
    public NewInstanceContent(
            @JsonProperty("target") String target,
            @JsonProperty("parameters") List<ParameterExercised> parameters,
            @JsonProperty("properties") Map<String, Value> propertiesMap,
            @JsonProperty("privateConstructor") boolean privateConstructor,
            @JsonProperty("thrownExceptions") List<String> thrownExceptions,
            @JsonProperty("notHasAnyGetterMethodPresent") Boolean notHasAnyGetterMethodPresent,
            @JsonProperty("createdByTargetCode") boolean createdByTargetCode
    ) {
        // A missing properties map becomes an empty HashMap, so getPropertiesMap never returns
        // null for instances built through these constructors.
        super(target, propertiesMap == null ? new HashMap<>() : propertiesMap);
        this.parameters = parameters;
        this.privateConstructor = privateConstructor;
        this.thrownExceptions = thrownExceptions;
        this.notHasAnyGetterMethodPresent = notHasAnyGetterMethodPresent;
        this.createdByTargetCode = createdByTargetCode;
    }

    public NewInstanceContent(String target, List<ParameterExercised> parameters, Map<String, Value> propertiesMap, boolean privateConstructor, List<String> thrownExceptions, boolean createdByTargetCode) {
        // Delegates with notHasAnyGetterMethodPresent left null.
        this(target, parameters, propertiesMap, privateConstructor, thrownExceptions, null, createdByTargetCode);
    }

    public NewInstanceContent(String target, List<ParameterExercised> parameters, boolean privateConstructor) {
        // Leaves properties and thrown exceptions null and createdByTargetCode false; the null map
        // becomes empty in the full constructor.
        this(target, parameters, null, privateConstructor, null, false);
    }

    public NewInstanceContent(String target, List<ParameterExercised> parameters, boolean privateConstructor, List<String> thrownExceptions) {
        this(target, parameters, null, privateConstructor, thrownExceptions, false);
    }

    public NewInstanceContent(String target, List<ParameterExercised> parameters) {
        // Simplest form: privateConstructor is false as well, on top of the defaults above.
        this(target, parameters, null, false, null, false);
    }

    /**
     * NON_EMPTY keeps this property out of the JSON when the list is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getThrownExceptions() {
        return thrownExceptions;
    }

    @Override
    public List<ParameterExercised> getParameters() {
        return parameters;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // The properties null check cannot fail for instances built through these constructors,
        // and empty arguments and empty properties both count as filled.
        return parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled) &&
                getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection) &&
                getPropertiesMap() != null && getPropertiesMap().values().stream().allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        return (parameters != null && parameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside))
                || (getPropertiesMap() != null && getPropertiesMap().values().stream().anyMatch(Value::isHasSomePrivateInnerClassInside));
    }

    @Override
    public void updateType(String oldTarget, String newTarget) {
        // Objects.equals makes this null-safe, so a null target is renamed only when oldTarget is
        // also null; any other target is left alone.
        if (Objects.equals(getTarget(), oldTarget)) {
            setTarget(newTarget);
        }
    }

    @Override
    public String buildFingerprint() {
        String parametersFingerprint = parameters.stream().map(ParameterExercised::buildFingerprint).collect(Collectors.joining(","));
        // Prefixes the TYPE constant, so target Foo with argument fingerprints a and b gives new
        // Foo(a,b); properties are not part of the fingerprint.
        return "%s %s(%s)".formatted(TYPE, getTarget(), parametersFingerprint);
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NewInstanceContent n) {
            // Only target, arguments and properties are compared; privateConstructor,
            // thrownExceptions and the two flags affect neither equality nor the hash.
            return new EqualsBuilder()
                    .append(getTarget(), n.getTarget())
                    .append(parameters, n.parameters)
                    .append(getPropertiesMap(), n.getPropertiesMap())
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getTarget())
                .append(parameters)
                .append(getPropertiesMap())
                .toHashCode();
    }

    @Override
    public String toString() {
        return "NewInstanceContent{" +
                "target='" + getTarget() + '\'' +
                ", parameters=" + parameters +
                '}';
    }

    @Override
    public Content copy() {
        List<ParameterExercised> copiedParameters = parameters.stream().map(ParameterExercised::copy).collect(Collectors.toCollection(ArrayList::new));
        HashMap<String, Value> copiedProperties = new HashMap<>();
        // Properties whose value is null are left out, so the copy's map can have fewer keys than
        // the original; other values go through Value.copy.
        getPropertiesMap().forEach((k, v) -> {
            if (v != null) {
                copiedProperties.put(k, v.copy());
            }
        });
        // The thrownExceptions list is passed as the same reference, so original and copy share
        // it, while the flags are carried over unchanged.
        return new NewInstanceContent(getTarget(), copiedParameters, copiedProperties, privateConstructor, thrownExceptions, notHasAnyGetterMethodPresent, createdByTargetCode);
    }

    public boolean isPrivateConstructor() {
        return privateConstructor;
    }

    public Boolean getNotHasAnyGetterMethodPresent() {
        return notHasAnyGetterMethodPresent;
    }

    public void setNotHasAnyGetterMethodPresent(Boolean notHasAnyGetterMethodPresent) {
        this.notHasAnyGetterMethodPresent = notHasAnyGetterMethodPresent;
    }

    public boolean isCreatedByTargetCode() {
        return createdByTargetCode;
    }
}
