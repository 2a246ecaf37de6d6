/*
 * Keeps one source-code extractor per project id in a static map shared by all callers, with every
 * method synchronized on the class. A project must be registered with init before
 * getExtractor(projectId) is called, or that call throws.
 */
package ai.ixnevio.core.parser.source;

import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class IxnevioParserSourceCodeExtractor {

    private static final Map<String, ParserSourceCodeExtractor> mapSourceExtractor = new HashMap<>();

    /**
     * Calling again with an equal directory list keeps the existing extractor and its parse cache.
     * A list that differs in content or order replaces it with a new extractor whose cache is
     * empty.
     */
    public synchronized void init(final String projectId, final List<String> paths) {
        if (!mapSourceExtractor.containsKey(projectId)) {
            mapSourceExtractor.put(projectId, new ParserSourceCodeExtractor(paths));
        } else {
            final var currentExtractor = mapSourceExtractor.get(projectId);
            if (!currentExtractor.getSourceDirectories().equals(paths)) {
                mapSourceExtractor.put(projectId, new ParserSourceCodeExtractor(paths));
            }
        }
    }

    public synchronized ParserSourceCodeExtractor getExtractor(final String projectId) {
        if (!mapSourceExtractor.containsKey(projectId)) {
            throw new IllegalArgumentException("ParserSourceCodeExtractor was not initialized!");
        }
        return mapSourceExtractor.get(projectId);
    }

    /**
     * Returns whichever extractor the HashMap yields first, which is unspecified when several are
     * registered. Throws NoSuchElementException when none has been initialized.
     */
    public synchronized ParserSourceCodeExtractor getExtractor() {
        return mapSourceExtractor.values().stream().findFirst().orElseThrow();
    }

    /**
     * Clears the facade instances that JavaParser caches per type solver.
     */
    public synchronized void clearJavaParserFacade() {
        JavaParserFacade.clearInstances();
    }
}
