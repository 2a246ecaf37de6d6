/*
 * Describes an object obtained by calling a named method on an existing value, the local-variable
 * value, with a list of parameters. Unlike the new-instance variant, the filled checks also need
 * the receiver value to be filled and a non-null method name. Value listing and copy take in the
 * receiver as well as the parameters. It also serves as conformance-validator content by handing
 * itself to the visitor.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.ConformanceValidatorContent;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;
import ai.ixnevio.core.input.codeless.validator.ConformanceValidatorVisitor;
import ai.ixnevio.core.input.codeless.validator.ContentConformanceValidatorContext;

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
public class MethodReturnContentFromValue extends ObjectContent implements ConformanceValidatorContent {
    public final static String TYPE = "method_return_from_value";

    /**
     * These fields are protected, so subclasses read them directly rather than through the Lombok
     * getters.
     */
    protected final Value localVariableValue;
    protected final String methodName;
    @JsonProperty("methodParameters")
    protected final List<ParameterExercised> parameters;

    @JsonCreator
    public MethodReturnContentFromValue(@JsonProperty("target") String target,
                                        @JsonProperty("localVariableValue") Value localVariableValue,
                                        @JsonProperty("method") String methodName,
                                        @JsonProperty("methodParameters") List<ParameterExercised> parameters) {
        super(target);
        this.localVariableValue = localVariableValue;
        this.methodName = methodName;
        this.parameters = parameters;
    }

    @JsonIgnore
    @Override
    public boolean isFixed() {
        // The receiver value is not consulted here. Only a fixed parameter value or the parent's
        // isFixed makes this true.
        return (parameters != null && parameters.stream().anyMatch(cp -> cp.getValue().isFixed())) ||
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
        // Every condition must hold. An empty parameter list passes, so a filled receiver with a
        // named method and no arguments is filled.
        return localVariableValue != null && localVariableValue.isFilled() &&
                methodName != null &&
                parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection() {
        return localVariableValue != null && localVariableValue.isFilledForReflection() &&
                methodName != null &&
                parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection);
    }

    @Override
    @JsonIgnore
    public boolean hasSomePrivateInnerClassInside() {
        // A private inner class in either the receiver or any parameter value is enough.
        return (localVariableValue != null && localVariableValue.isHasSomePrivateInnerClassInside()) ||
                (parameters != null && parameters.stream()
                        .map(ParameterExercised::getValue)
                        .anyMatch(Value::isHasSomePrivateInnerClassInside)
                );
    }

    @Override
    public MethodReturnContentFromValue copy() {
        // This needs a non-null parameter list and receiver value, because both are dereferenced
        // without a check.
        List<ParameterExercised> parametersCopy = parameters.stream()
                .map(ParameterExercised::copy)
                .collect(Collectors.toCollection(ArrayList::new));

        return new MethodReturnContentFromValue(
                this.getTarget(),
                localVariableValue.copy(),
                this.methodName,
                parametersCopy
        );
    }

    @JsonIgnore
    public List<Value> getParameterValues() {
        // Hands the method parameters to the inherited helper, which builds the value list.
        return getParameterValues(parameters);
    }

    @JsonIgnore
    public List<String> getParameterTypes() {
        // Same delegation as getParameterValues, but it produces type names.
        return getParameterTypes(parameters);
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        // The receiver's values come before the parameter values. getLocalVariableValue is
        // dereferenced directly, so the receiver must be set.
        return CollectionsUtil.joinLists(
            getLocalVariableValue().getAllValues(),
            getValues(getParameters())
        );

    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        return CollectionsUtil.joinLists(
            getLocalVariableValue().getAllValuesFromContentAndSuggestedContent(),
            getAllValuesFromContentAndSuggestedContent(getParameters())
        );
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        if(!(content instanceof MethodReturnContentFromValue)) {
            return false;
        }

        MethodReturnContentFromValue other = (MethodReturnContentFromValue) content;

        // The checks short-circuit in order: the parent's check first, then receiver
        // compatibility, then an exact method-name match, then parameter compatibility.
        return super.isDiffCompatibleWith(other, strict) &&
                CompatibilityChecker.valuesAreDiffCompatible(localVariableValue, other.localVariableValue, strict) &&
                Objects.equals(methodName, other.methodName) &&
                CompatibilityChecker.parametersAreDiffCompatible(parameters, other.parameters, strict);
    }

    @Override
    public void accept(ContentConformanceValidatorContext context, ConformanceValidatorVisitor v) {
        // Double dispatch: the visitor's visit overload for this class is chosen at compile time
        // from the static type of this.
        v.visit(context, this);
    }
}
