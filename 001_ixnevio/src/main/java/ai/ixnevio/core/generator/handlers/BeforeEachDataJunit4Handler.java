/*
 * Adds setup for Mockito annotations. It imports MockitoAnnotations and the framework's
 * before-annotation, and adds a before-each statement built from the autoCloseableMocks variable,
 * the MockitoAnnotations class name, openMocks and the argument this. The after-each handlers
 * close that variable. Subclasses only change the annotation import.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.BeforeOrAfterEachTestStatement;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BeforeEachDataJunit4Handler extends ClassDataHandler {
    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        // Both conditions are needed: there must be fields to mock, and mock annotations must be
        // necessary at class level.
        if (CollectionUtils.isNotEmpty(inputData.getClassLevelGenerationData().getFieldsToMock()) &&
                inputData.getClassLevelGenerationData().isNecessaryMockAnnotationForFieldsAtClassLevel()) {
            // The import is added before the class name is extracted for it below.
            ImportUtil.addImportStatement("org.mockito.MockitoAnnotations", outputData);

            addBeforeAnnotationImport(outputData);

            outputData.getBeforeEachStatements().add(new BeforeOrAfterEachTestStatement(
                    new StaticMethodStateData("autoCloseableMocks",
                            GeneratorClassUtil.extractClassNameForImport("org.mockito.MockitoAnnotations", outputData),
                            "openMocks", "this")));
        }
    }

    /**
     * Override point used by the JUnit 5 and TestNG subclasses to import their own before-method
     * annotation instead of JUnit 4's Before.
     */
    protected void addBeforeAnnotationImport(TestOutputData outputData) {
        ImportUtil.addImportStatement("org.junit.Before", outputData);
    }
}
