/*
 * Translates between values that describe an object or exception built by a constructor call and
 * YAML stub variables whose text has the form "NEW Type(params)", optionally prefixed with "THROW
 * ". Going to YAML, toVariable registers imports, formats that text, and emits variables for the
 * constructor arguments and property values ahead of the stub itself. Going back, toValue parses
 * the text with RegexPartsHelper and resolves short names through the context's imports handler.
 * It rebuilds the fields from the uuid type cache, so each field reference needs a cache entry
 * first; toUuidTypePair yields the pairs for the fields and parameters.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.NewRegexParts;
import ai.ixnevio.core.input.translator.internal.creator.variable.regex.RegexPartsHelper;
import ai.ixnevio.core.input.translator.internal.imports.ImportedType;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.EXCEPTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;

public class VariableStubCreatorWithNew extends VariableWithFieldsCreator {


    @Inject
    private RegexPartsHelper regexPartsHelper;

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        // Accepts only OBJECT or EXCEPTION values whose content is a NewInstanceContent, so a
        // plain object value without constructor data is refused here.
        return List.of(OBJECT, EXCEPTION).contains(value.getIxnevioType()) &&
                value.getContent() instanceof NewInstanceContent;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        // A variable the context recorded as added as a string is refused, unless its text starts
        // with "THROW"; eval stubs are refused as well.
        if (context.wasVariableAddedAsString(variable.getName()) &&
                !variable.getValue().toString().startsWith("THROW")) {
            return false;
        }
        return variable instanceof VariableStubYAML variableStubYAML && !variableStubYAML.isEvalStub();
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        if (value.getContent() instanceof NewInstanceContent content) {
            // Registers the value's own type; this imported type is the one named in the stub
            // unless a constructor target is set.
            ImportedType importedType =  context.getImportsHandler().add(value);
            // When the content names a target class, the stub names that class instead, for
            // example a value typed java.util.List built with target java.util.ArrayList. The
            // generic part is kept only when target and value type are equal, so in that example
            // it is dropped.
            if (StringUtils.isNotEmpty(content.getTarget())) {
                String genericType = Objects.equals(content.getTarget(), value.getValueType()) ?
                        importedType.getGenericType(): null;
                importedType = new ImportedType(context.getImportsHandler().add(content.getTarget()),
                        genericType);
            }
            String parametersStr = this.parameterExercisedTranslator.convertParameterExercisedToTypes(context,
                    content.getParameters());
            // EXCEPTION values get the "THROW " prefix, which toValue and apply read back to
            // choose EXCEPTION over OBJECT.
            String throwStr = value.getIxnevioType() == EXCEPTION ? "THROW " : "";

            // For example, an exception whose YAML type renders as Foo, with a parameter string of
            // "a, b", yields "THROW NEW Foo(a, b)".
            String newStubStr = String.format("%s%s %s(%s)",
                    throwStr, "NEW", this.typeTranslator.toYamlType(importedType), parametersStr);
            // Besides building field stubs of the form "REF <uuid>", this also records each
            // property's type in the uuid type cache and the imports.
            List<FieldStubYAML> properties = createFieldStubFromPropertiesMap(context, content.getPropertiesMap());
            List<VariableYAML> fieldsVariable = createVariablesFromParametersValues(context,
                    new ArrayList<>(content.getPropertiesMap().values()));
            List<VariableYAML> parametersVariable = createVariablesFromParametersValues(context, content.getParameterValues());
            // Order is parameter variables, then property variables, then this stub last, so every
            // referenced uuid is emitted before the stub that refers to it.
            return CollectionsUtil.joinLists(parametersVariable, fieldsVariable,
                    List.of(new VariableStubYAML(value.getUuid(), newStubStr, properties, false)));
        }
        // Reached only when the content is not a NewInstanceContent, which apply already excludes
        // for values it accepts.
        return Collections.emptyList();
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
        // The cast relies on apply having admitted only VariableStubYAML instances.
        VariableStubYAML variableStubYAML = ((VariableStubYAML) v);
        NewRegexParts parts = this.regexPartsHelper.getParts(variableStubYAML.getValue().toString());
        List<UuidTypePair> listFields = createUuidTypePairFromFields(context, variableStubYAML.getFields());
        List<UuidTypePair> listParameter = this.parameterExercisedTranslator.convertTypesToUuidTypePair(context,
                parts.getParameters());
        // ListUtils.union concatenates both lists, field pairs first, keeping any duplicates.
        return ListUtils.union(listFields, listParameter);
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        VariableStubYAML variableStubYAML = (VariableStubYAML) variableYAML;
        String uuid = variableYAML.getName();
        String stringStub = variableStubYAML.getValue().toString();
        NewRegexParts parts = this.regexPartsHelper.getParts(stringStub);
        String shortClassName = parts.getClassName();
        // The stub holds only the short class name, so the full name comes from the imports
        // registered while reading the YAML.
        String fullClassName = context.getImportsHandler().get(shortClassName);
        String fullGenericType = context.getImportsHandler().getGenericType(parts.getGenericType());
        List<ParameterExercised> parameters = this.parameterExercisedTranslator.convertTypesToParameterExercised(context,
                parts.getParameters());
        Map<String, Value> fields = extractFields(context,
                variableStubYAML.getFields());
        NewInstanceContent newInstanceContent =
                createNewInstanceContent(fullClassName, parameters, fields);
        // Mirrors the prefix written in toVariable: text starting with "THROW" becomes EXCEPTION,
        // anything else OBJECT.
        IxnevioType ixnevioType = stringStub.startsWith("THROW") ? EXCEPTION : OBJECT;
        Value value = new Value(ixnevioType, newInstanceContent, fullClassName, fullGenericType, uuid, false);
        value.setUuid(uuid);
        return value;
    }

    private NewInstanceContent createNewInstanceContent(String fullClassName, List<ParameterExercised> parameters,
                                                        Map<String, Value> properties) {
        return new NewInstanceContent(fullClassName, parameters, properties);
    }
}
