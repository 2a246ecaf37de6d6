/*
 * Bundles the prompt inputs: the source and its locations, the class and method names, the
 * selected test names, the earlier test file path and the prompt type.
 */
package ai.ixnevio.core.fulltestgeneration.request.prompt;

import java.util.List;

public record PromptGeneratorContext(
        String sourceFileCode,
        String pathToSaveFile,
        String generatedTestFilePackage,
        String className,
        String sourceFileReferencePath,
        String methodName,
        List<String> testPathNames,
        String ixnevioGeneratedTestFilePath,
        TestGenerationPromptType testGenerationPromptType
) {
}
