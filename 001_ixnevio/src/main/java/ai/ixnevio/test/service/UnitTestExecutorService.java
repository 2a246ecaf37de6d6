package ai.ixnevio.test.service;

/**
 * Compiles one generated test class. Callers pass className as the dotted class name plus
 * IxnevioGeneratedTest.
 */
public interface UnitTestExecutorService {
    void compileTests(String testingFramework, String projectRoot, String testFilePath, String className);
}
