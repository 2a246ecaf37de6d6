/*
 * Extractor preset to the core main, core test and samples source trees, resolved against the
 * working directory.
 */
package ai.ixnevio.core.parser.source;

import java.util.List;

public class LocalParserSourceCodeExtractor extends ParserSourceCodeExtractor {

    public LocalParserSourceCodeExtractor() {
        super(List.of("./core/src/main/java", "./core/src/test/java", "./samples/src/main/java"));
    }
}
