/*
 * Fixes the locator's search roots to three relative paths: core main, core test and samples main.
 */
package ai.ixnevio.core.parser.source;

import java.util.List;

public class DefaultSourceRoots extends SourceFileLocator {
    public DefaultSourceRoots() {
        super(List.of("./core/src/main/java", "./core/src/test/java", "./samples/src/main/java"));
    }
}
