/*
 * Pairs a method signature with its codeless tests; getTest returns the first test with exactly
 * the given name, or null if none has it.
 */
package ai.ixnevio.core.input.codeless.form;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Getter
public class CodelessMethod {

    private String signature;

    private List<CodelessTest> tests;

    public CodelessTest getTest(String name) {
        return tests.stream()
                .filter(test -> test.getName().equals(name))
                .findFirst()
                .orElse(null);
    }
}
