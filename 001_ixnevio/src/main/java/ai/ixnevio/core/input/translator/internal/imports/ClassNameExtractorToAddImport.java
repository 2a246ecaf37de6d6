/*
 * Adapts ImportsHandler to ClassNameExtractor so each type name asked about is registered via
 * ImportsHandler.add, returning the simple or full name to write.
 */
package ai.ixnevio.core.input.translator.internal.imports;

import ai.ixnevio.core.extractor.input.value.ClassNameExtractor;

public class ClassNameExtractorToAddImport implements ClassNameExtractor {

    private final ImportsHandler importsHandler;

    public ClassNameExtractorToAddImport(ImportsHandler importsHandler) {
        this.importsHandler = importsHandler;
    }

    @Override
    public String extractClassName(String valueType) {
        return importsHandler.add(valueType);
    }
}
