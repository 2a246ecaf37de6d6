package ai.ixnevio.core.parser.source;

import java.util.List;

/**
 * Source file locator preset with the default source roots of the project modules.
 */
public class DefaultSourceRoots2 extends SourceFileLocator {

  public DefaultSourceRoots2() {
    // Paths are relative to the working directory; each root is listed with "../" and "./" so
    // lookup works from a module directory or its parent.
    super(List.of("../core/src/main/java", "../core/src/test/java", "../samples/src/main/java",
        "../common/src/main/java", "./core/src/main/java", "./core/src/test/java",
        "./samples/src/main/java", "./common/src/main/java"));
  }
}
