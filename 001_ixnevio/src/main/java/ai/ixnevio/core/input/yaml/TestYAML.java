package ai.ixnevio.core.input.yaml;

import ai.ixnevio.core.input.yaml.variables.BranchYaml;
import ai.ixnevio.core.input.yaml.variables.TestFailureYaml;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One test (one path) of a method in a codeless YAML: its name, how the target is built
 * ("NEW Foo(int a)" or "EVAL Foo.create(...)"), the target's fields, the mocked calls on the
 * target, the variables, the fields and variables the call alters, and the branches, failure
 * reason and statically mocked classes of the path. The attribute names of the test-case are the
 * ones YAMLLanguage lists. Lists missing from the YAML stay empty, never null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonPropertyOrder({"name", "disabled", "target", "target-fields", "target-mock-expressions", "variables",
        "altered-fields", "altered-variables", "branches", "failure-reason", "mocked-static-classes"})
public class TestYAML {

    private String name;
    private String target;
    private boolean disabled;
    @JsonProperty("target-mock-expressions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> targetMockExpressions = new ArrayList<>();
    @JsonProperty("target-fields")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> targetFields = new ArrayList<>();
    private List<VariableYAML> variables = new ArrayList<>();
    @JsonProperty("altered-fields")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> alteredFields = new ArrayList<>();
    @JsonProperty("altered-variables")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> alteredVariables = new ArrayList<>();
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<BranchYaml> branches = new ArrayList<>();
    @JsonProperty("failure-reason")
    private TestFailureYaml failureReason;
    @JsonProperty("mocked-static-classes")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Set<String> mockedStaticClassesWithCallRealMethods = new LinkedHashSet<>();
}
