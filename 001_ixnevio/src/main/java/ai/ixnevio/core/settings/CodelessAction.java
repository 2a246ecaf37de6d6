/*
 * Four user-facing actions, each with a display label, such as "Generate from test" for
 * GENERATE_FROM_TEST.
 */
package ai.ixnevio.core.settings;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum CodelessAction {
    VIEW("View"),
    EXECUTE("Execute"),
    GENERATE("Generate"),
    GENERATE_FROM_TEST("Generate from test");

    private final String description;
}
