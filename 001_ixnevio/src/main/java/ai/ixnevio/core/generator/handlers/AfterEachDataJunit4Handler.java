/*
 * Adds teardown for Mockito mocks opened at class level. It declares an AutoCloseable field named
 * autoCloseableMocks and adds an after-each statement that calls close on it. It also imports the
 * after-annotation of the test framework; subclasses supply that import through
 * addAfterAnnotationImport. The before-each handlers assign the same field name.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.BeforeOrAfterEachTestStatement;
import ai.ixnevio.core.generator.statements.TestFieldStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.statements.bean.LocalMethodStateData;
import ai.ixnevio.core.generator.util.ImportUtil;

public class AfterEachDataJunit4Handler extends ClassDataHandler {
    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        // Teardown is only needed when the class uses InjectMocks or needs mock annotations on
        // fields at class level.
        if (inputData.getClassLevelGenerationData().isNeedInjectMockAnnotation() ||
                inputData.getClassLevelGenerationData().isNecessaryMockAnnotationForFieldsAtClassLevel()) {

            // Checks for an existing field with the same type and name, so that field is declared
            // at most once.
            if (!hasAlreadyAutoCloseableField(outputData)) {
                outputData.getFieldStatements().add(new TestFieldStatement(new FieldStateData(
                        AutoCloseable.class.getCanonicalName(), null, "autoCloseableMocks",
                        null, false)));
            }

            addAfterAnnotationImport(outputData);

            // Builds a call of close with an empty argument string on the autoCloseableMocks
            // variable.
            outputData.getAfterEachStatements().add(new BeforeOrAfterEachTestStatement(
                    new LocalMethodStateData("autoCloseableMocks", true, "close", "")));
        }
    }

    /**
     * Override point used by the JUnit 5 and TestNG subclasses to import their own after-method
     * annotation instead of JUnit 4's After.
     */
    protected void addAfterAnnotationImport(TestOutputData outputData) {
        ImportUtil.addImportStatement("org.junit.After", outputData);
    }

    private boolean hasAlreadyAutoCloseableField(TestOutputData outputData) {
        return outputData.getFieldStatements().stream().anyMatch(testFieldStatement -> {
            // Assumes every field statement carries FieldStateData. A match needs both the
            // AutoCloseable canonical type and the exact name autoCloseableMocks.
            FieldStateData fieldStateData = (FieldStateData) testFieldStatement.getStateData();
            return fieldStateData.getType().equals(AutoCloseable.class.getCanonicalName()) &&
                    fieldStateData.getFieldName().equals("autoCloseableMocks");
        });
    }
}
