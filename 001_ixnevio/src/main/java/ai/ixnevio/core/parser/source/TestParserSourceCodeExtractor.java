/*
 * Registers the extractor under project id test with source roots given both with ../ and with ./.
 * The lookup skips any root that does not exist from the current working directory, so both forms
 * can be listed together.
 */
package ai.ixnevio.core.parser.source;

import java.util.List;

public class TestParserSourceCodeExtractor {

    public static final String PROJECT_ID = "test";

    private TestParserSourceCodeExtractor() {
    }

    public static void init() {
        final var directories = List.of("../core/src/main/java", "../core/src/test/java", "../samples/src/main/java",
                "../common/src/main/java", "./core/src/main/java", "./core/src/test/java", "./samples/src/main/java",
                "./common/src/main/java");
        IxnevioParserSourceCodeExtractor.init(PROJECT_ID, directories);
    }
}
