/*
 * Builds a VariableStubYAML from the variable's name, its value as a string, the field stubs under
 * fields and a flag that marks eval stubs.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.FieldStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableStubYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

public class VariableStubYAMLDeserializerHandler implements VariableYAMLWithFieldsDeserializerHandler {

	@Override
	public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
		List<FieldStubYAML> fieldsStr = getFieldStubYAMLS(node, "fields");
		String value = variable.getValue().toString();
		// The flag depends only on the prefix. A value of EVAL x gives true, while x EVAL gives
		// false, and the check is case-sensitive.
		boolean evalStub = value != null && value.startsWith("EVAL") ? true : false;
		return new VariableStubYAML(variable.getName(), value, fieldsStr, evalStub);
	}

}
