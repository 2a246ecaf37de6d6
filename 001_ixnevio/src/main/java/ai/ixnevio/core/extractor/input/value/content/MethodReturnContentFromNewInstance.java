/*
 * Describes an object made by building the target type from constructor parameters and then
 * calling a named method with method parameters. In JSON the method's parameters are stored under
 * "methodParameters". The filled checks need both lists to be non-null and every value in them to
 * pass. The fixed and private-inner-class checks are met by any single matching value. Value
 * listing joins the method parameter values with the constructor parameter values, and copy
 * deep-copies both lists into new ArrayLists.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MethodReturnContentFromNewInstance extends ObjectContent {
    public final static String TYPE = "method_return_from_new_instance";

    /**
     * These are the arguments given to the target's constructor. They are kept apart from the
     * arguments of the later method call.
     */
    private final List<ParameterExercised> constructorParameters;
    private final String method;
    @JsonProperty("methodParameters")
    private final List<ParameterExercised> parameters;

    @JsonCreator
    public MethodReturnContentFromNewInstance(@JsonProperty("target") String target,
                                              @JsonProperty("constructorParameters") List<ParameterExercised> constructorParameters,
                                              @JsonProperty("method") String method,
                                              @JsonProperty("methodParameters") List<ParameterExercised> parameters) {
        super(target);
        this.constructorParameters = constructorParameters;
        this.method = method;
        this.parameters = parameters;
    }

    @JsonIgnore
    @Override
    public boolean isFixed() {
        // One fixed value in either list is enough. The parent's isFixed is asked only when no
        // parameter value is fixed.
        return (constructorParameters != null && constructorParameters.stream().anyMatch(cp -> cp.getValue().isFixed())) ||
                (parameters != null && parameters.stream().anyMatch(cp -> cp.getValue().isFixed())) ||
                super.isFixed();
    }

    @Override
    public List<ParameterExercised> getParameters() {
        return parameters;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // A null list makes this false, but an empty list passes allMatch. For example, no
        // constructor parameters plus one filled method parameter gives true.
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
        // Only parameter values are checked here; neither the target nor the parent is consulted.
        return  (constructorParameters != null && constructorParameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside)) ||
                (parameters != null && parameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside));
    }

    @Override
    public MethodReturnContentFromNewInstance copy() {
        // Calling stream on the lists needs both to be non-null. Each ParameterExercised is
        // copied, so the copy's lists can be changed without touching this instance.
        List<ParameterExercised> parametersCopy = parameters.stream()
                .map(ParameterExercised::copy)
                .collect(Collectors.toCollection(ArrayList::new));

        List<ParameterExercised> constructorParametersCopy = constructorParameters.stream()
                .map(ParameterExercised::copy)
                .collect(Collectors.toCollection(ArrayList::new));


        // The target and method strings are passed on as they are, since Java strings are
        // immutable.
        return new MethodReturnContentFromNewInstance(
                this.getTarget(),
                constructorParametersCopy,
                this.method,
                parametersCopy
        );
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        // The method parameter values come first, then the constructor parameter values. Callers
        // that depend on positions in the list see that order.
        return CollectionsUtil.joinLists(
            getValues(getParameters()),
            getValues(getConstructorParameters())
        );

    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        return CollectionsUtil.joinLists(
            getAllValuesFromContentAndSuggestedContent(getParameters()),
            getAllValuesFromContentAndSuggestedContent(getConstructorParameters())
        );
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        // Content of any other class, subclasses excepted, is never compatible.
        if(!(content instanceof MethodReturnContentFromNewInstance)) {
            return false;
        }

        MethodReturnContentFromNewInstance other = (MethodReturnContentFromNewInstance) content;

        // Method names must be equal. Constructor and method parameters only
        // need to be diff-compatible.
        return super.isDiffCompatibleWith(other, strict) &&
                Objects.equals(method, other.method) &&
                CompatibilityChecker.parametersAreDiffCompatible(constructorParameters, other.constructorParameters, strict) &&
                CompatibilityChecker.parametersAreDiffCompatible(parameters, other.parameters, strict);
    }
}
