/*
 * Collects the YAML variables of one test path in an insertion-ordered set and builds the string
 * lists for target mocks, target fields, altered fields and altered variables. Each add method
 * walks nested values and sends each one to VariableCreators, unless a variable whose name equals
 * the value's uuid is already in the set. The set persists across calls on one handler, so the
 * first variable created for a uuid is kept and later ones are skipped.
 * PathInputParameterTranslator calls these methods in a fixed order, which becomes the variable
 * order in the YAML.
 */
package ai.ixnevio.core.input.translator.internal;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableCreators;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableWithFieldsCreator;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableReferenceYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

public class VariablesHandler {

    /**
     * Insertion order is kept, so the order of add calls is the order variables appear in the
     * TestYAML.
     */
    @Getter
    private final Set<VariableYAML> variables = new LinkedHashSet<>();
    @Inject
    private VariableCreators creators;
    @Inject
    private MethodTranslator methodTranslator;
    @Inject
    private TypeTranslator typeTranslator;


    public static VariablesHandler getInstance() {
        return DependencyInjector.getInstanceFromInjector(VariablesHandler.class);
    }

    /**
     * When skipInputType is true, INPUT parameters are ignored, since addInputs handles them.
     * Values are walked two levels deep: every value of the parameter, then every value inside
     * each of those.
     */
    public void add(TranslatorContext context, InputParameter inputParameter, boolean skipInputType) {
        if (skipInputType && inputParameter.getType() == InputParameterType.INPUT) {
            return;
        }
        inputParameter.getAllValues().forEach(value -> value.getAllValues().forEach(innerValue -> {
            if (!alreadyAddedAsVariable(innerValue)) {
                variables.addAll(creators.toVariable(context, innerValue));
            }
        }));
    }

    /**
     * A null constructor yields an empty list. Only NewInstanceContent and
     * StaticMethodReturnContent contribute; any other or null content leaves both collections
     * empty. Parameter values are added before property values, and the returned strings are the
     * serialized field stubs built from the properties map.
     */
    public List<String> addConstructor(TranslatorContext context, InputParameter constructor) {
        if (constructor == null) {
            return List.of();
        }
        List<Value> parameterValues = new ArrayList<>();
        Map<String, Value> propertiesMap = new HashMap<>();
        Content content = constructor.getValue() == null ? null : constructor.getValue().getContent();
        if (content instanceof NewInstanceContent newInstanceContent) {
            parameterValues = newInstanceContent.getParameterValues();
            propertiesMap = newInstanceContent.getPropertiesMap();
        } else if (content instanceof StaticMethodReturnContent staticMethodReturnContent) {
            parameterValues = staticMethodReturnContent.getParameterValues();
            propertiesMap = staticMethodReturnContent.getPropertiesMap();
        }
        parameterValues.forEach(innerValue -> {
            if (!alreadyAddedAsVariable(innerValue)) {
                variables.addAll(creators.toVariable(context, innerValue));
            }
        });
        propertiesMap.values().forEach(innerValue -> {
            if (!alreadyAddedAsVariable(innerValue)) {
                variables.addAll(creators.toVariable(context, innerValue));
            }
        });
        return VariableWithFieldsCreator.createFieldStubFromPropertiesMap(context, propertiesMap).stream().map(FieldStubYAML::toSerialize).toList();
    }

    /**
     * If no variable is created for the result value, nothing is added, not even the reference.
     * The reduce keeps the later element unless it is null, so creators returning [a, b] make the
     * reference point at "b". Nested result variables are added by name when missing, and the
     * reference itself is always added last.
     */
    public void addResult(TranslatorContext context, InputParameter result, String resultName) {
        List<VariableYAML> resultVariables = creators.toVariable(context, result.getValue()).stream().toList();
        if (resultVariables.isEmpty()) {
            return;
        }

        // the result reference points at the last created variable
        VariableReferenceYAML variableResultYAML = new VariableReferenceYAML(resultName,
                resultVariables
                        .stream()
                        .reduce((first, second) -> Objects.requireNonNullElse(second, first))
                        .orElseThrow().getName());
        List<VariableYAML> resultValueVariables = result.getAllValues().stream()
                .map(value -> creators.toVariable(context, value))
                .flatMap(Collection::stream)
                .toList();
        resultValueVariables.forEach(v -> {
            if (!alreadyAddedAsVariable(v)) {
                variables.add(v);
            }
        });

        variables.add(variableResultYAML);
    }


    /**
     * Matches by variable name against other variable names, unlike the overload below, which
     * matches a value's uuid against names that are not null.
     */
    boolean alreadyAddedAsVariable(VariableYAML variable) {
        return variables.stream().anyMatch(v -> Objects.equals(variable.getName(), v.getName()));
    }

    boolean alreadyAddedAsVariable(Value value) {
        return variables.stream().filter(v -> v.getName() != null && v.getName().equals(value.getUuid())).findFirst()
                .orElse(null) != null;
    }

    /**
     * After adding each INPUT's variables, a reference from the parameter name to the value uuid
     * is added when they differ. For example, parameter "count" holding value "v3" adds the
     * reference count → v3.
     */
    public void addInputs(TranslatorContext context, List<InputParameter> inputParameters) {
        inputParameters.stream().filter(ip -> ip.getType() == InputParameterType.INPUT)
                .forEach(ip -> {
                    add(context, ip, false);
                    if (!Objects.equals(ip.getName(), ip.getValue().getUuid())) {
                        variables.add(new VariableReferenceYAML(ip.getName(), ip.getValue().getUuid()));
                    }
                });
    }

    /**
     * Only INTERNAL parameters with an exercised method produce a signature; the rest are dropped
     * rather than listed as null.
     */
    public List<String> createTargetMockExpressions(TranslatorContext context, List<InputParameter> inputParameters) {
        return inputParameters.stream()
                .filter(i -> i.getType() == InputParameterType.INTERNAL)
                .map(ip -> {
                    if (ip.getMethodExercised() != null) {
                        return methodTranslator.toYAMLSignature(context, ip.getMethodExercised());
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .toList();
    }

    public void addVariablesFromValue(TranslatorContext context, Value value) {
        value.getAllValues().forEach(innerValue -> {
            if (!alreadyAddedAsVariable(innerValue)) {
                variables.addAll(creators.toVariable(context, innerValue));
            }
        });
    }

    /**
     * Each entry reads "originalUuid:Type uuid". For example, original uuid "v1", type
     * List<String> and new value "v2" give "v1:List<String> v2". Registering the value with the
     * imports handler supplies the type used in the string.
     */
    public List<String> createAlteredVariables(TranslatorContext context, List<InputParameter> inputParameters) {
        return inputParameters.stream()
                .filter(i -> InputParameterType.STATE_VERIFICATION_PARAMETER == i.getType())
                .map(ip -> {
                    Value value = ip.getValue();
                    addVariablesFromValue(context, value);
                    ImportedType importedType = context.getImportsHandler().add(value);
                    return ip.getOriginalValueUuid() + ":" + typeTranslator.toYamlType(importedType) + " " + value.getUuid();
                })
                .toList();
    }

    /**
     * Same format as altered variables, but it begins with the field name instead of the original
     * value uuid, e.g. "count:int v5".
     */
    public List<String> createAlteredFields(TranslatorContext context, List<InputParameter> inputParameters) {
        return inputParameters.stream()
                .filter(i -> InputParameterType.STATE_VERIFICATION_FIELD == i.getType())
                .map(ip -> {
                    Value value = ip.getValue();
                    addVariablesFromValue(context, value);
                    ImportedType importedType = context.getImportsHandler().add(value);
                    return ip.getName() + ":" + typeTranslator.toYamlType(importedType) + " " + value.getUuid();
                })
                .toList();
    }
}
