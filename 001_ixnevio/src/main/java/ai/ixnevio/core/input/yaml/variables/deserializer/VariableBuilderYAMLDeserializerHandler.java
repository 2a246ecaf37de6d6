/*
 * Builds a VariableBuilderYAML from the variable's name and two field-stub lists read from the
 * node's fields and properties keys. The parsed value is not passed on.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableBuilderYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

public class VariableBuilderYAMLDeserializerHandler implements VariableYAMLWithFieldsDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
        // Both lists come from the shared helper of the with-fields handler contract, one call for
        // each key.
        List<FieldStubYAML> fieldsStr = getFieldStubYAMLS(node, "fields");
        List<FieldStubYAML> propertiesStr = getFieldStubYAMLS(node, "properties");
        return new VariableBuilderYAML(variable.getName(), propertiesStr, fieldsStr);
    }

}
