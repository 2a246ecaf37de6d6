/*
 * Describes an object of a target type produced by calling a named method, with ParameterExercised
 * arguments, on an existing value held as localVariableValue. The checks combine the receiver
 * value, the method name and the argument values, and both the fingerprint and copy descend into
 * the receiver value. Jackson reads the method name from the "method" property and the arguments
 * from "methodParameters".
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

public class MethodReturnContentFromValue extends ObjectContent {
    public static final String TYPE = "method_return_from_value";
    private final Value localVariableValue;
    /**
     * Supplied through the creator's "method" property.
     */
    private final String methodName;
    @JsonProperty("methodParameters")
    private final List<ParameterExercised> parameters;

    @JsonCreator
    public MethodReturnContentFromValue(
            @JsonProperty("target") String target,
            @JsonProperty("localVariableValue") Value localVariableValue,
            @JsonProperty("method") String methodName,
            @JsonProperty("methodParameters") List<ParameterExercised> parameters) {
        super(target);
        this.localVariableValue = localVariableValue;
        this.methodName = methodName;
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
        // Needs a non-null, filled receiver value, a non-null method name and a non-null argument
        // list whose values are all filled; an empty list passes.
        return localVariableValue != null && localVariableValue.isFilled() &&
                methodName != null
                && parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled);

    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        // Same shape as isFilled, but each value is asked for isFilledForReflection instead.
        return localVariableValue != null && localVariableValue.isFilledForReflection() &&
                methodName != null
                && parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection);

    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        // && binds tighter than ||, so this reads as (receiver present and flagged) or (some
        // argument flagged); a null receiver alone does not decide the result.
        return localVariableValue != null && localVariableValue.isHasSomePrivateInnerClassInside() ||
                (parameters != null && parameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof MethodReturnContentFromValue m) {
            // All four fields take part, and the receiver value is compared through its own
            // equals.
            return new EqualsBuilder()
                    .append(getTarget(), m.getTarget())
                    .append(localVariableValue, m.localVariableValue)
                    .append(methodName, m.methodName)
                    .append(parameters, m.parameters)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getTarget())
                .append(localVariableValue)
                .append(methodName)
                .append(parameters)
                .toHashCode();
    }

    @Override
    public String buildFingerprint() {
        String parametersFingerprint = parameters.stream().map(ParameterExercised::buildFingerprint).collect(Collectors.joining(","));
        // Needs a non-null receiver value and argument list. For target T, receiver fingerprint v,
        // method m and one argument fingerprint p1 it yields T.v.m(p1).
        return "%s.%s.%s(%s)".formatted(getTarget(), localVariableValue.buildFingerprint(), methodName, parametersFingerprint);
    }

    @Override
    public String toString() {
        return "MethodReturnContentFromValue{" +
                "target='" + getTarget() + '\'' +
                ", localVariableValue='" + localVariableValue + '\'' +
                ", method='" + methodName + '\'' +
                ", methodParameters=" + parameters +
                '}';
    }

    @Override
    public Content copy() {
        // Arguments are copied into a fresh ArrayList and the receiver value goes through
        // Value.copy, so the receiver must be non-null here.
        List<ParameterExercised> copiedParameters = parameters.stream().map(ParameterExercised::copy).collect(Collectors.toCollection(ArrayList::new));
        return new MethodReturnContentFromValue(getTarget(), localVariableValue.copy(), methodName, copiedParameters);
    }

    public Value getLocalVariableValue() {
        return localVariableValue;
    }

    public String getMethodName() {
        return methodName;
    }
}
