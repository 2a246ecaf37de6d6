package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportUtil;

import lombok.EqualsAndHashCode;

/**
 * Adds the import of the class under test. Every template registers it first, so the simple name
 * of the tested class is claimed before any other class in use can take it.
 */
@EqualsAndHashCode(callSuper = false)
public class ClassModelDataHandler extends ClassDataHandler {

    /**
     * Imports the tested class by its full name, whatever the other handlers add later.
     *
     * @param testGenerationData generation data of the target class
     * @param testOutputData output receiving the import statement
     */
    @Override
    public void process(final TestGenerationData testGenerationData, final TestOutputData testOutputData) {
        ImportUtil.addImportStatement(testGenerationData.getClassLevelGenerationData().getFullClassName(), testOutputData);
    }
}
