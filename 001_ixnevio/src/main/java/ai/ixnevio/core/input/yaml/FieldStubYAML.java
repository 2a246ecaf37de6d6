package ai.ixnevio.core.input.yaml;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A field or property of a stub, mock or builder, written as "<type> <name> = REF <uuid>". The
 * creators keep ref as "REF uuid", the YAML reader keeps only the uuid; both read it with the
 * "REF " prefix removed.
 */
@Data
@AllArgsConstructor
public class FieldStubYAML {

	private static final String REF_PREFIX = "REF ";

	private String type;
	private String name;
	private String ref;

	/**
	 * The text form read back by VariableYAMLWithFieldsDeserializerHandler, e.g. "String name = REF u1".
	 */
	public String toSerialize() {
		String reference = ref.startsWith(REF_PREFIX) ? ref : REF_PREFIX + ref;
		return String.format("%s %s = %s", type, name, reference);
	}
}
