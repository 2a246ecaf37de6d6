/*
 * Describes a value produced by calling a static method on a target, carrying the method name, the
 * argument values and an optional map of properties. The filled and reflection checks need a
 * non-null argument list in which every value passes the matching Value check. The
 * private-inner-class check looks for any such argument. Fingerprint, equality, hash and copy are
 * built from the method and its arguments, and equality and hash also use the target. A
 * CallStateFlags object can be attached afterwards through the setter; it stays out of JSON and is
 * carried over by copy.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.expression.CallStateFlags;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StaticMethodReturnContent extends ObjectContent {

    public static final String TYPE = "static_method_return";

    private final String method;


    /**
     * Serialized under the same name the creator reads, so a JSON round trip restores the argument
     * list.
     */
    @JsonProperty("methodParameters")
    private final List<ParameterExercised> parameters;

    /**
     * Null after either constructor; only the setter or copy gives it a value.
     */
    @JsonIgnore
    private CallStateFlags createExpressionForStaticCallResult;

    @JsonCreator
    public StaticMethodReturnContent(@JsonProperty("target") String target,
                                     @JsonProperty("method") String method,
                                     @JsonProperty("methodParameters") List<ParameterExercised> parameters,
                                     @JsonProperty("properties") Map<String, Value> properties) {
        // A missing properties entry in JSON becomes an empty mutable map instead of null.
        super(target, properties == null ? new HashMap<>(): properties);
        this.method = method;
        this.parameters = parameters;
        this.createExpressionForStaticCallResult = null;
    }

    public StaticMethodReturnContent(String target, String method, List<ParameterExercised> parameters) {
        super(target, new HashMap<>());
        this.parameters = parameters;
        this.method = method;
        this.createExpressionForStaticCallResult = null;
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

    @JsonIgnore
    @Override
    public boolean isFilled() {
        // A null list is not filled, but an empty list is, because allMatch on an empty stream
        // returns true.
        return parameters != null && parameters.stream()
                .map(ParameterExercised::getValue)
                .allMatch(Value::isFilled);
    }

    @JsonIgnore
    @Override
    public boolean isFilledForReflection() {
        return parameters != null && parameters.stream()
                .map(ParameterExercised::getValue)
                .allMatch(Value::isFilledForReflection);
    }

    @JsonIgnore
    @Override
    public boolean hasSomePrivateInnerClassInside() {
        // anyMatch on an empty list returns false, so a call without arguments never reports a
        // private inner class.
        return parameters != null && parameters.stream()
                .map(ParameterExercised::getValue)
                .anyMatch(Value::isHasSomePrivateInnerClassInside)
                ;
    }

    @Override
    public String buildFingerprint() {
        // Argument fingerprints are joined with commas inside braces after the method name: method
        // "of" with arguments fingerprinted "a" and "b" gives "of{a,b}", and with no arguments it
        // gives "of{}".
        final String s = getParameters()
                .stream()
                .map(p -> p.getValue()
                        .buildFingerprint())
                .collect(Collectors.joining(","));
        return "%s{%s}".formatted(method,s);
    }

    @Override
    public String toString() {
        return "StaticMethodReturnContent{" +
                "target='" + getTarget() + '\'' +
                ", method='" + method + '\'' +
                ", methodParameters=" + parameters +
                ", propertiesMap=" + getPropertiesMap() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StaticMethodReturnContent)) return false;
        StaticMethodReturnContent content = (StaticMethodReturnContent) o;
        // Target, method and argument list take part; properties and the attached CallStateFlags
        // do not.
        return new EqualsBuilder().append(getTarget(), content.getTarget())
                .append(method, content.method).append(this.parameters,
                                                                 content
                                                                         .parameters)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(getTarget()).append(method)
                .append(parameters)
                .toHashCode();
    }

    @Override
    public Content copy() {

        // Each argument goes through ParameterExercised.copy into a new ArrayList, and the
        // properties go into a new HashMap, so adding or removing entries on the copy leaves this
        // instance's collections unchanged.
        final List<ParameterExercised> listOfCopy = parameters.stream()
                .map(ParameterExercised::copy)
                .collect(Collectors.toCollection(ArrayList::new));
        final StaticMethodReturnContent content =
                new StaticMethodReturnContent(getTarget(),
                                                                 method,
                                                                 listOfCopy,
                                                                 new HashMap<>(getPropertiesMap()));
        // The flags reference is handed over as is, so both instances point at the same
        // CallStateFlags.
        if (this.createExpressionForStaticCallResult != null){
            content.setCreateExpressionForStaticCallResult(this
                                                                   .createExpressionForStaticCallResult);
        }
        return content;
    }

    public String getMethod() {
        return method;
    }


    public CallStateFlags getCreateExpressionForStaticCallResult() {
        return createExpressionForStaticCallResult;
    }

    @JsonIgnore
    public void setCreateExpressionForStaticCallResult(CallStateFlags createExpressionForStaticCallResult) {
        this.createExpressionForStaticCallResult = createExpressionForStaticCallResult;
    }
}
