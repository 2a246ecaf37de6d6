/*
 * Data object Jackson binds through the annotated creator: a class name, test type, fingerprint,
 * field set, import list and method list, written out in the declared property order.
 */
package ai.ixnevio.core.input.yaml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@JsonPropertyOrder({"class", "test-type", "fingerprint", "fields", "imports", "methods"})
public class InputYAML {

	@JsonProperty("class")
	private String className;
	@JsonProperty("test-type")
	private String testType;
	private Set<String> fields = new LinkedHashSet<>();
	private String fingerprint;
	private List<String> imports = new ArrayList<>();
	private List<MethodYAML> methods;

	@JsonCreator
	public InputYAML(@JsonProperty("class") String className, @JsonProperty("test-type") String testType,
			@JsonProperty("fields") Set<String> fields, @JsonProperty("fingerprint") String fingerprint,
			@JsonProperty("imports") List<String> imports, @JsonProperty("methods") List<MethodYAML> methods) {
		this.className = className;
		this.testType = testType;
		// With Jackson's defaults a missing key arrives here as null, so fields and imports then
		// hold null instead of the empty collections the no-argument constructor leaves.
		this.fields = fields;
		this.fingerprint = fingerprint;
		this.imports = imports;
		this.methods = methods;
	}
}
