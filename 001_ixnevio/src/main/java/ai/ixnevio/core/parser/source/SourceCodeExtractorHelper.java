/*
 * Static shortcuts that look up the extractor registered for the current execution context's
 * project id and delegate to it. The project must have been initialized first, or
 * IllegalArgumentException is thrown.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.parser.asm.ClassInformation;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SourceCodeExtractorHelper {

    public ParsedSourceCode getParsedSourceCode(final ClassInformation classInformation) {
        return getParsedSourceCode(classInformation.getCompleteName(), classInformation.getSourceFile());
    }

    public ParsedSourceCode getParsedSourceCode(final String className, final String sourceFile) {
        final var projectId = ExecutionContextHolder.get().getProjectId();
        return IxnevioParserSourceCodeExtractor.getExtractor(projectId).getParsedSourceCode(className, sourceFile);
    }

    /**
     * Passes a null source file, so the path is always built from the short class name plus .java.
     */
    public String findSourceCodeFile(final String className) {
        final var projectId = ExecutionContextHolder.get().getProjectId();
        return IxnevioParserSourceCodeExtractor.getExtractor(projectId).findSourceCodeFile(className, null);
    }
}
