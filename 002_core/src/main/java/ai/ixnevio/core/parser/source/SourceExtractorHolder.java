/*
 * Static holder for one shared SourceFileLocator: setExtractor stores it, getExtractor throws
 * IllegalArgumentException until one is set, and clearFacadeCache empties JavaParserFacade's
 * static per-type-solver instances.
 */
package ai.ixnevio.core.parser.source;

import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;

public final class SourceExtractorHolder {

    private static SourceFileLocator extractor;

    public static void setExtractor(SourceFileLocator extractor) {
        SourceExtractorHolder.extractor = extractor;
    }

    public static SourceFileLocator getExtractor() {
        if(extractor == null) {
            throw new IllegalArgumentException("ParserSourceCodeExtractor was not initialized!");
        }
        return extractor;
    }

    public static void clearFacadeCache() {
        JavaParserFacade.clearInstances();
    }

    private SourceExtractorHolder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
