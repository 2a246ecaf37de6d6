/*
 * Data object for one method entry: its source signature, target method and test list, bound by
 * Jackson through the annotated creator.
 */
package ai.ixnevio.core.input.yaml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonPropertyOrder({ "targetMethod", "tests" })
public class MethodYAML {

	private String sourceCodeSignature;
	private String targetMethod;
	private List<TestYAML> tests;

	@JsonCreator
	public MethodYAML(@JsonProperty("sourceCodeSignature") String sourceCodeSignature,
			@JsonProperty("target_method") String targetMethod, @JsonProperty("tests") List<TestYAML> tests) {
		this.sourceCodeSignature = sourceCodeSignature;
		// The creator reads this value from the snake_case key target_method, unlike the
		// camel-case sourceCodeSignature key.
		this.targetMethod = targetMethod;
		this.tests = tests;
	}

}
