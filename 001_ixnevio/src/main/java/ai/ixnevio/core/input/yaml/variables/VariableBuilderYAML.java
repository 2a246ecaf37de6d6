/*
 * Variable with the fixed value BUILDER that also carries two mutable lists of field stubs,
 * properties and fields, stored as the references passed in.
 */
package ai.ixnevio.core.input.yaml.variables;

import ai.ixnevio.core.input.yaml.FieldStubYAML;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VariableBuilderYAML extends VariableYAML {

	private List<FieldStubYAML> properties;
	private List<FieldStubYAML> fields;

	public VariableBuilderYAML(String name, 
			List<FieldStubYAML> properties,
			List<FieldStubYAML> fields) {
		super(name, "BUILDER");
		this.properties = properties;
		this.fields = fields;
	}
}
