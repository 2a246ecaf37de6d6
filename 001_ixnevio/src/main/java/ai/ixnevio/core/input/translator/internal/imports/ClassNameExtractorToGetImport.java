/*
 * Adapts ImportsHandler to ClassNameExtractor for the reverse lookup: each short name goes through
 * ImportsHandler.get, which yields the full name or null when unknown.
 */
package ai.ixnevio.core.input.translator.internal.imports;

import ai.ixnevio.core.extractor.input.value.ClassNameExtractor;

public class ClassNameExtractorToGetImport implements ClassNameExtractor {

    private final ImportsHandler importsHandler;

    public ClassNameExtractorToGetImport(ImportsHandler importsHandler) {
        this.importsHandler = importsHandler;
    }

    @Override
    public String extractClassName(String valueType) {
        return importsHandler.get(valueType);
    }
}
