package ai.ixnevio.core.input.codeless.form;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One line of a codeless test as shown to the user, e.g. "v1 = new Foo(3)" or "target.run(a,b)",
 * with the links of the class, method and field names it holds.
 */
@Data
@AllArgsConstructor
public class CodelessInputOutput {

    private String expression;
    private Set<CodelessClassLink> links;
}
