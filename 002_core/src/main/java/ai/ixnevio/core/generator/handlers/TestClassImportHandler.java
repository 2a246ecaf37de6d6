package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportManager;

/**
 * Handles adding the import of the tested class which is done always for test generation
 */
public class TestClassImportHandler extends AbstractHandler {

    public TestClassImportHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    /**
     * Always imports the tested class by its full name, independent of what other handlers add.
     */
    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addTypeIfNeeded(testGenerationData.getClassLevelGenerationData().getTestedClass().getFullClassName(), testOutputData);
    }
}
