/*
 * Converts builder-built objects between BuilderContent and VariableBuilderYAML. The content's
 * properties map becomes the YAML fields, and its builder properties become the YAML properties.
 * toValue reverses the same pairing, so the two methods have to change together. Field stubs,
 * nested variables, type pairs and parsed fields all come from helpers in
 * VariableWithFieldsCreator.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableBuilderYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;

public class VariableBuilderCreator extends VariableWithFieldsCreator {

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.OBJECT && value.getContent() instanceof BuilderContent;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        return variable instanceof  VariableBuilderYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {

        if (value.getContent() instanceof BuilderContent content) {
            // Registers the builder's type with the imports handler before the field stubs are
            // built.
            context.getImportsHandler().add(value);

            List<FieldStubYAML> fields = createFieldStubFromPropertiesMap(context, content.getPropertiesMap());
            List<FieldStubYAML> properties = createFieldStubFromPropertiesMap(context, content.getBuilderProperties());

            // Nested values become variables of their own and are listed before the builder
            // variable, with those from the properties map ahead of those from the builder
            // properties.
            List<VariableYAML> fieldsVariable = createVariablesFromParametersValues(context, new ArrayList<>(content.getPropertiesMap().values()));
            List<VariableYAML> propertiesVariable = createVariablesFromParametersValues(context, new ArrayList<>(content.getBuilderProperties().values()));

            // The constructor takes the builder properties before the properties-map stubs, so
            // argument order here decides which list is read back as fields.
            return CollectionsUtil.joinLists(fieldsVariable, propertiesVariable, List.of(new VariableBuilderYAML(value.getUuid(), properties, fields)));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
        VariableBuilderYAML variableBuilderYAML = (VariableBuilderYAML) v;

        // Type pairs from the properties come before those from the fields in the combined list.
        List<UuidTypePair> listProperties = createUuidTypePairFromFields(context, variableBuilderYAML.getProperties());
        List<UuidTypePair> listFields = createUuidTypePairFromFields(context, variableBuilderYAML.getFields());

        return ListUtils.union(listProperties, listFields);
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {
        VariableBuilderYAML variableBuilderYAML = (VariableBuilderYAML) variableYAML;

        String uuid = variableYAML.getName();
        UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);
        // The YAML fields become the setter properties and the YAML properties become the builder
        // properties, matching how toVariable wrote them.
        Map<String, Value> setterProperties = extractFields(context, variableBuilderYAML.getFields());
        Map<String, Value> builderProperties = extractFields(context, variableBuilderYAML.getProperties());

        BuilderContent builderContent = new BuilderContent(uuidTypePair.getFullClassName(), setterProperties, builderProperties);
        // The builder's class comes from the uuid/type cache, so an entry for this uuid has to
        // exist before toValue runs.
        final Value value = new Value(IxnevioType.OBJECT, builderContent, uuidTypePair.getFullClassName());
        value.setUuid(uuid);

        return value;
    }
}
