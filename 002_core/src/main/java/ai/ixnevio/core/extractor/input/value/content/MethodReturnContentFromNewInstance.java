/*
 * Describes an object obtained by creating an instance of the target type with constructor
 * arguments and then calling a named method on it with its own arguments. Both argument lists hold
 * ParameterExercised entries. The filled, reflection and private-inner-class checks walk the
 * values of both lists. The method arguments travel in JSON as "methodParameters" and answer
 * getParameters for the parent contract.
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

public class MethodReturnContentFromNewInstance extends ObjectContent {
    public static final String TYPE = "method_return_from_new_instance";

    /**
     * Arguments passed to the target's constructor; they take part in equality, hash, fingerprint
     * and copy.
     */
    private final List<ParameterExercised> constructorParameters;

    private final String method;

    /**
     * Serialized under the name "methodParameters", matching the creator argument, rather than
     * under the field name.
     */
    @JsonProperty("methodParameters")
    private final List<ParameterExercised> parameters;

    @JsonCreator
    public MethodReturnContentFromNewInstance(
            @JsonProperty("target") String target,
            @JsonProperty("constructorParameters") List<ParameterExercised> constructorParameters,
            @JsonProperty("method") String method,
            @JsonProperty("methodParameters") List<ParameterExercised> parameters) {
        super(target);
        this.constructorParameters = constructorParameters;
        this.method = method;
        this.parameters = parameters;
    }

    @Override
    public List<ParameterExercised> getParameters() {
        return parameters;
    }

    @Override
    @JsonIgnore
    String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Both lists must be non-null. An empty list passes, since allMatch on an empty stream is
        // true, so a no-argument constructor and call count as filled.
        return constructorParameters != null && constructorParameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled) &&
                parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return constructorParameters != null && constructorParameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection) &&
                parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        // One matching value in either list is enough; a null list is skipped rather than failing.
        return (constructorParameters != null && constructorParameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside)) ||
                (parameters != null && parameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof MethodReturnContentFromNewInstance m) {
            // Compares target, method name and both argument lists, so two instances that differ
            // only in constructor arguments are not equal.
            return new EqualsBuilder()
                    .append(getTarget(), m.getTarget())
                    .append(constructorParameters, m.constructorParameters)
                    .append(method, m.method)
                    .append(parameters, m.parameters)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getTarget())
                .append(constructorParameters)
                .append(method)
                .append(parameters)
                .toHashCode();
    }

    @Override
    public String buildFingerprint() {
        // Unlike isFilled, this dereferences both lists directly, so both must be non-null here.
        String constructorFingerprint = constructorParameters.stream().map(ParameterExercised::buildFingerprint).collect(Collectors.joining(","));
        String parametersFingerprint = parameters.stream().map(ParameterExercised::buildFingerprint).collect(Collectors.joining(","));
        // For target Foo, constructor fingerprints a and b, method bar and no method arguments,
        // the result is Foo(a,b).bar().
        return "%s(%s).%s(%s)".formatted(
                getTarget(),
                constructorFingerprint,
                method,
                parametersFingerprint);
    }

    @Override
    public String toString() {
        return "MethodReturnContentFromNewInstance{" +
                "target='" + getTarget() + '\'' +
                ", constructorParameters=" + constructorParameters +
                ", method='" + method + '\'' +
                ", methodParameters=" + parameters +
                '}';
    }

    @Override
    public Content copy() {
        // Each parameter is copied and collected into a new ArrayList, so the copy's lists can be
        // changed without touching this instance; the target and method strings are shared.
        List<ParameterExercised> copiedParameters = parameters.stream().map(ParameterExercised::copy).collect(Collectors.toCollection(ArrayList::new));
        List<ParameterExercised> copiedConstructorParameters = constructorParameters.stream().map(ParameterExercised::copy).collect(Collectors.toCollection(ArrayList::new));
        return new MethodReturnContentFromNewInstance(getTarget(), copiedConstructorParameters, method, copiedParameters);
    }

    public List<ParameterExercised> getConstructorParameters() {
        return constructorParameters;
    }

    public String getMethod() {
        return method;
    }
}
