/*
 * Builds a VariableRealStaticCallYAML from the variable's name, its value as a string and an
 * optional list of method-call expressions read from the node.
 */
package ai.ixnevio.core.input.yaml.variables.deserializer;

import ai.ixnevio.core.input.yaml.variables.VariableRealStaticCallYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VariableRealStaticCallYAMLDeserializerHandler implements VariableYAMLDeserializerHandler {

	@Override
	public VariableYAML handle(VariableYAML variable, JsonNode node) throws IOException {
		List<String> methodCallsStr = new ArrayList<String>();
		// An absent method-calls key leaves an empty list, not null. Each array item is kept as
		// text, in order.
		if (node.has("method-calls")) {
			ArrayNode methodCallExpressions = (ArrayNode) node.get("method-calls");
			for (JsonNode methodCallExpression : methodCallExpressions) {
				methodCallsStr.add(methodCallExpression.asText());
			}
		}
		// The value must be non-null, since toString is called on it. Only the string form reaches
		// the constructor.
		String referenceValue = variable.getValue().toString();
		VariableRealStaticCallYAML realStaticCallYAML = new VariableRealStaticCallYAML(variable.getName(), referenceValue);
		realStaticCallYAML.setMethodCalls(methodCallsStr);
		return realStaticCallYAML;
	}

}
