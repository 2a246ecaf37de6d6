/*
 * Looks up a cached LLM result for one variable and turns it into content for the variable's
 * declared type. All fields are fixed at construction; createContent can be called any number of
 * times and queries the cache again on each call.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.llm.LLMResultCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentResolver {
    private static final Logger LOG = LoggerFactory.getLogger(ContentResolver.class);

    private final String variableName;
    private final String typeName;
    private final String genericType;
    private final String primaryPath;
    private final String fallbackPath;
    private final String source;
    private final String sourceType;
    private final ClassLoader classLoader;

    public Content createContent() {
        // The primary path wins whenever it is non-null; the fallback path is used only otherwise.
        String path = primaryPath != null ? primaryPath : fallbackPath;
        Object cachedValue = LLMResultCache.lookup(source, variableName, path, sourceType);
        // When there is no cached value there is no content, and null is returned.
        if (cachedValue != null) {
            try {
                return ContentCreatorFactory
                        .createCreator(IxnevioType.getIxnevioType(classLoader, typeName))
                        .createContentForResultValue(cachedValue, typeName, genericType, classLoader);
            } catch (IllegalArgumentException e) {
                // An unsupported type from the factory, or a result that is not a map and is
                // rejected by a creator, ends here: the error is logged and null is returned.
                LOG.error("Error occurred while creating content: " + e.getMessage());
            }
        }
        return null;
    }

    public ContentResolver(String variableName, String typeName, String genericType, String primaryPath, String fallbackPath, String source, String sourceType, ClassLoader classLoader) {
        this.variableName = variableName;
        this.typeName = typeName;
        this.genericType = genericType;
        this.primaryPath = primaryPath;
        this.fallbackPath = fallbackPath;
        this.source = source;
        this.sourceType = sourceType;
        this.classLoader = classLoader;
    }
}
