/*
 * Builds a VariableMockYAML from the parsed variable and three optional parts of the node: a list
 * of mock expressions, a list of field stubs and a mock name. Absent keys leave defaults: the
 * expressions list is empty and the mock name is not set at all.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VariableMockYAMLDeserializerHandler implements VariableYAMLWithFieldsDeserializerHandler {

    @Override
    public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
        List<String> mockExpressionsStr = new ArrayList<String>();
        // Without a mock-expressions key the list stays empty rather than null, so
        // setMockExpressions always receives a list.
        if (node.has("mock-expressions")) {
            ArrayNode mockExpressions = (ArrayNode) node.get("mock-expressions");
            for (JsonNode mockExpression : mockExpressions) {
                mockExpressionsStr.add(mockExpression.asText());
            }
        }
        // Field stubs come from the shared helper of the with-fields handler contract.
        List<FieldStubYAML> fieldsStr = getFieldStubYAMLS(node, "fields");

        VariableMockYAML variableMockYAML = new VariableMockYAML(variable);
        variableMockYAML.setFields(fieldsStr);
        // The mock name is set only when the key exists, and its text is taken as is.
        if (node.has("mock-name")) {
            variableMockYAML.setMockName(node.get("mock-name").asText());
        }
        variableMockYAML.setMockExpressions(mockExpressionsStr);
        return variableMockYAML;
    }

}
