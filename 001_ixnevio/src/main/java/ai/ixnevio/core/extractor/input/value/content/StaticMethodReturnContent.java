/*
 * Models an object value produced by a static method call: target, method name and exercised
 * parameters, plus the properties map inherited from ObjectContent. The filled, reflection and
 * private-inner-class checks read only the parameter values, while isFixed also asks the
 * superclass. Jackson builds instances through the annotated constructor. The solver result field
 * is left out of JSON and equality, and copy passes it on by reference. Two contents are
 * compatible only if both are this type, the superclass agrees, the method names are equal and the
 * parameter lists are compatible.
 */
package ai.ixnevio.core.extractor.input.value.content;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.ConformanceValidatorContent;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.equals.CompatibilityChecker;
import ai.ixnevio.core.input.codeless.validator.ConformanceValidatorVisitor;
import ai.ixnevio.core.input.codeless.validator.ContentConformanceValidatorContext;
import ai.ixnevio.core.smt.z3.expression.CreateExpressionForStaticCallResult;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class StaticMethodReturnContent extends ObjectContent implements ConformanceValidatorContent {
    /**
     * Returned by getType as this content's type identifier.
     */
    public static final String TYPE = "static_method_return";
    @Getter
    private final String method;

    /**
     * Serialized under the same key the JSON constructor reads, so a serialize and deserialize
     * round trip keeps the parameters.
     */
    @Getter
    @JsonProperty("methodParameters")
    private final List<ParameterExercised> parameters;

    /**
     * Not serialized and excluded from equals and hashCode, so two contents that differ only in
     * this result compare equal.
     */
    @Getter
    @JsonIgnore
    @Setter
    @EqualsAndHashCode.Exclude
    private CreateExpressionForStaticCallResult createExpressionForStaticCallResult;

    @JsonCreator
    public StaticMethodReturnContent(@JsonProperty("target") String target,
                               @JsonProperty("method") String method,
                               @JsonProperty("methodParameters") List<ParameterExercised> parameters,
                               @JsonProperty("properties") Map<String, Value> propertiesMap) {
        // A null properties map becomes an empty map so that inherited property access never sees
        // null; the parameter list is stored as given and may be null.
        super(target, propertiesMap == null ? new HashMap<>() : propertiesMap);
        this.method = method;
        this.parameters = parameters;
        this.createExpressionForStaticCallResult = null;
    }
    /**
     * Starts with an empty properties map and stores the caller's parameter list without copying
     * it, so later changes to that list show here.
     */
    public StaticMethodReturnContent(String target, String method, List<ParameterExercised> parameters) {
        super(target, new HashMap<>());
        this.parameters = parameters;
        this.method = method;
        this.createExpressionForStaticCallResult = null;
    }

    @Override
    @JsonIgnore
    public boolean isFixed() {
        // A null parameter list falls through to the superclass check; for example, parameters
        // [fixed, not fixed] give true whatever the properties say.
        return (parameters != null && parameters.stream().anyMatch(cp -> cp.getValue().isFixed())) || super.isFixed();
    }

    @Override
    @JsonIgnore
    public String getType() {
        return TYPE;
    }

    @Override
    @JsonIgnore
    public boolean isFilled() {
        // Properties are not consulted; a null list gives false, while an empty list gives true
        // because allMatch on an empty stream is true.
        return parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilled);
    }

    @Override
    @JsonIgnore
    public boolean isFilledForReflection(){
        return parameters != null && parameters.stream().map(ParameterExercised::getValue).allMatch(Value::isFilledForReflection);
    }

    @JsonIgnore
    @Override
    public boolean hasSomePrivateInnerClassInside() {
        // A null or empty parameter list gives false.
        return parameters != null && parameters.stream().map(ParameterExercised::getValue).anyMatch(Value::isHasSomePrivateInnerClassInside);
    }

    @JsonIgnore
    public List<Value> getParameterValues() {
        return getParameterValues(parameters);
    }
    @JsonIgnore
    public List<String> getParameterTypes() {
        return getParameterTypes(parameters);
    }

    @Override
    public StaticMethodReturnContent copy() {
        // The parameters must be non-null here. The properties map is copied into a new map, while
        // its values are shared.
        List<ParameterExercised> methodParametersCopy = this.parameters.stream()
                .map(ParameterExercised::copy)
                .collect(Collectors.toCollection(ArrayList::new));
        StaticMethodReturnContent staticMethodReturnContent = new StaticMethodReturnContent(getTarget(),
                method,
                methodParametersCopy,
                new LinkedHashMap<>(getPropertiesMap()));
        // The copy shares the same solver result instance instead of a copy of it.
        if (createExpressionForStaticCallResult != null) {
            staticMethodReturnContent.setCreateExpressionForStaticCallResult(createExpressionForStaticCallResult);
        }
        return staticMethodReturnContent;
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValues() {
        // Parameter values come first, then property values, in one joined list.
        return CollectionsUtil.joinLists(getValues(getParameters()),getValues(getPropertiesMap()));
    }

    @Override
    @JsonIgnore
    public List<Value> getAllValuesFromContentAndSuggestedContent() {
        return CollectionsUtil.joinLists(getAllValuesFromContentAndSuggestedContent(getParameters()),
                getAllValuesFromContentAndSuggestedContent(getPropertiesMap()));
    }

    @Override
    public boolean isDiffCompatibleWith(Content content, boolean strict) {
        // Any other content type, including null, fails the pattern match and yields false; the
        // three checks short-circuit from left to right.
        if(content instanceof StaticMethodReturnContent other){
            return super.isDiffCompatibleWith(other, strict) &&
                    Objects.equals(this.method, other.method) &&
                    CompatibilityChecker.parametersAreDiffCompatible(this.parameters,other.parameters,strict);
        }
        return false;
    }

    @Override
    public void accept(ContentConformanceValidatorContext context, ConformanceValidatorVisitor v) {
        // Passes this concrete type so the visitor selects its overload for static-method-return
        // content.
        v.visit(context, this);
    }


}
