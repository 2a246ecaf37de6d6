/*
 * Handles object values returned by a method call, either a static method of a class or a method
 * called on another value. Both are written as "EVAL
 * <ClassOrUuid>.<method>(<paramTypes>):<returnType>" plus field stubs. toVariable builds that
 * text, then emits variables for the receiver value, the parameter values and the property values,
 * with the stub entry last. toValue parses the text back and decides between a static call and a
 * call on a value by whether the token before the dot resolves to an existing value. Both
 * directions rely on helpers inherited from VariableWithFieldsCreator.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.RegexPartsHelper;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.StubEvalCallParts;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;

public class VariableStubCreatorWithEval extends VariableWithFieldsCreator {

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.OBJECT
                && (value.getContent() instanceof StaticMethodReturnContent || value.getContent() instanceof MethodReturnContentFromValue);
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        // Variables recorded as added as a string are skipped, and only stubs flagged as eval
        // stubs are claimed.
        if (context.wasVariableAddedAsString(variable.getName())) return false;

        return (variable instanceof VariableStubYAML) && ((VariableStubYAML) variable).isEvalStub();
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        String classNameOrUuid, methodName;
        List<ParameterExercised> parameters;
        List<Value> parameterValues;
        Map<String, Value> propertiesMap;
        Value localVariableValue = null;

        // For a static call the receiver token is the short class name. For a call on another
        // value it is that value's uuid, so both forms share one text pattern.
        if (value.getContent() instanceof StaticMethodReturnContent) {
            StaticMethodReturnContent content = (StaticMethodReturnContent) value.getContent();

            parameters = content.getParameters();
            classNameOrUuid = context.getImportsHandler().add(content.getTarget());
            methodName = content.getMethod();
            parameterValues = content.getParameterValues();
            propertiesMap = content.getPropertiesMap();
        } else if (value.getContent() instanceof MethodReturnContentFromValue) {
            MethodReturnContentFromValue fromValueContent = (MethodReturnContentFromValue) value.getContent();

            parameters = fromValueContent.getParameters();
            localVariableValue = fromValueContent.getLocalVariableValue();
            classNameOrUuid = localVariableValue.getUuid();
            methodName = fromValueContent.getMethodName();
            propertiesMap = fromValueContent.getPropertiesMap();
            parameterValues = fromValueContent.getParameterValues();
        } else {
            return Collections.emptyList();
        }
        String parametersStr = parameterExercisedTranslator.convertParameterExercisedToTypes(context, parameters);
        // This registers the returned value's type, and its short form becomes the ":<returnType>"
        // suffix.
        ImportedType importedType = context.getImportsHandler().add(value);

        // With receiver Foo, method of, parameter types P and return type R, the text is "EVAL
        // Foo.of(P):R".
        String newStubStr = String.format("%s %s.%s(%s):%s", "EVAL", classNameOrUuid, methodName, parametersStr, typeTranslator.toYamlType(importedType));
        List<FieldStubYAML> properties = createFieldStubFromPropertiesMap(context, propertiesMap);

        List<VariableYAML> localVariable = new ArrayList<>();
        // Only a call on another value has a receiver variable to emit.
        if(localVariableValue != null) {
            localVariable.addAll(createVariablesFromParametersValues(context, List.of(localVariableValue)));
        }
        List<VariableYAML> parametersVariable = createVariablesFromParametersValues(context, parameterValues);

        // propertiesMap must be non-null in both branches, because values() is called on it here.
        List<VariableYAML> fieldsVariable = createVariablesFromParametersValues(context, new ArrayList<>(propertiesMap.values()));

        // The order is receiver variables, then parameter variables, then field variables, and the
        // stub entry last.
        return CollectionsUtil.joinLists(localVariable, parametersVariable, fieldsVariable, List.of(new VariableStubYAML(value.getUuid(), newStubStr, properties, true)));
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML variable) {
        VariableStubYAML variableStubYAML = (VariableStubYAML) variable;

        RegexPartsHelper regexPartsHelper = RegexPartsHelper.getInstance();
        StubEvalCallParts parts = regexPartsHelper.getEvalParts(variableStubYAML.getValue().toString());
        // Text that does not parse yields no type records, which skips the field records too.
        if (parts == null) return Collections.emptyList();

        List<UuidTypePair> listFields = createUuidTypePairFromFields(context, variableStubYAML.getFields());
        List<UuidTypePair> listParameter = parameterExercisedTranslator.convertTypesToUuidTypePair(context, parts.getParameters());

        return ListUtils.union(
                listFields,
                listParameter
        );
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        VariableStubYAML variableStubYAML = (VariableStubYAML) variableYAML;
        String uuid = variableYAML.getName();

        RegexPartsHelper regexPartsHelper = RegexPartsHelper.getInstance();
        StubEvalCallParts parts = regexPartsHelper.getEvalParts(variableStubYAML.getValue().toString());

        if(parts != null) {
            // The return type in the text gives the class of the Value being rebuilt.
            String fullClassNameForValue = context.getImportsHandler().get(parts.getReturnType().getType());
            String fullGenericClassNameForValue = context.getImportsHandler().getGenericType(parts.getReturnType().getGenericType());
            String fullClassNameForContent;

            String shortClassName = parts.getClassNameOrUuid();
            // The receiver token is first tried as a value uuid, then looked up in the uuid type
            // cache.
            Value localVariableValue = context.getValueTranslator().getValue(shortClassName);
            UuidTypePair uuidTypePair = context.getUuidTypeCache().get(shortClassName);
            fullClassNameForContent = uuidTypePair.isNullValue() ? null : uuidTypePair.getFullClassName();

            // Pre-conditions for a correct state
            if(localVariableValue == null) {
                // A token that has no value but does have a known cached type yields null. Only a
                // token with neither is resolved as a class name.
                if(fullClassNameForContent != null) {
                    return null;
                }

                fullClassNameForContent = context.getImportsHandler().get(shortClassName);
            } else {
                // For a call on another value, the content class is the class of the return type.
                fullClassNameForContent = fullClassNameForValue;
            }

            List<ParameterExercised> parameters = parameterExercisedTranslator.convertTypesToParameterExercised(context, parts.getParameters());
            Map<String, Value> fields = extractFields(context, variableStubYAML.getFields());
            // Only the static form carries the fields parsed from YAML. The value form receives
            // the receiver Value instead.
            Content content = localVariableValue == null ?
                    new StaticMethodReturnContent(fullClassNameForContent, parts.getMethodName(), parameters, fields) :
                    new MethodReturnContentFromValue(fullClassNameForContent, localVariableValue, parts.getMethodName(), parameters);

            return new Value(IxnevioType.OBJECT,
                    content,
                    fullClassNameForValue,
                    fullGenericClassNameForValue,
                    uuid,
                    false
            );
        }

        // Text that does not parse returns null.
        return null;
    }

}
