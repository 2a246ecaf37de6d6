package ai.ixnevio.core.input.yaml.variables;

import ai.ixnevio.core.input.yaml.variables.deserializer.VariableYAMLDeserializer;
import ai.ixnevio.core.input.yaml.variables.serializer.VariableYAMLSerializer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One variable of a codeless test: a name (a uuid, a parameter name or "result") and its value as
 * written in the YAML ("NULL", "MOCK", "NEW Foo(int a)", "REF other", 5, ...). The subtypes add the
 * extra attributes of their kind. Written by VariableYAMLSerializer as a one-key mapping plus those
 * attributes, and read back by VariableYAMLDeserializer, which picks the subtype.
 */
@Getter
@Setter
@ToString
@JsonSerialize(using = VariableYAMLSerializer.class)
@JsonDeserialize(using = VariableYAMLDeserializer.class)
public class VariableYAML {

	private String name;
	private Object value;

	public VariableYAML(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
