package ai.ixnevio.core.fulltestgeneration.request;

import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import java.util.Map;

/**
 * Carries what is needed to produce one generated test file for the source class given by clazz
 * and sourceFilePath.
 */
public record TestFileMetadata(String pathToSaveFile,
                               String generatedTestFilePackage,
                               String sourceFilePath,  // source file path for which this test is generated
                               String prefixPath , // source directory routing path
                               Class<?> clazz,
                               Map<String,String> llmTestTargetsMethodsOrEntireClassMethods, // methods under test marked by the LLM
                               ContextWrapper contextWrapper,
                               String ixnevioGeneratedTestFilePath, // existing test file written by ixnevio, read by the strategies in testfilegenerator
                               TestInputParameters testInputParameters) { // its paths; null when unknown

    /**
     * Without an existing ixnevio test file.
     */
    public TestFileMetadata(String pathToSaveFile, String generatedTestFilePackage, String sourceFilePath,
                            String prefixPath, Class<?> clazz,
                            Map<String, String> llmTestTargetsMethodsOrEntireClassMethods,
                            ContextWrapper contextWrapper) {
        this(pathToSaveFile, generatedTestFilePackage, sourceFilePath, prefixPath, clazz,
                llmTestTargetsMethodsOrEntireClassMethods, contextWrapper, null, null);
    }
}
