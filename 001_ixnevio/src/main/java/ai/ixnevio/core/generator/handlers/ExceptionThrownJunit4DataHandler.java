/*
 * Registers a class-level ExpectedException rule field, but only for targets whose unit test
 * template is JUNIT_4 and only when the class-level data reports that some method of the target
 * class throws. It writes into the shared TestOutputData: two import statements and one
 * exception-thrown statement built from the type, the field name thrown and the initialiser none.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.ExceptionThrownStatement;
import ai.ixnevio.core.generator.statements.bean.ExceptionThrownStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import java.util.Objects;

/**
 * Adds the JUnit 4 ExpectedException rule when any method of the target class throws an exception
 */

public class ExceptionThrownJunit4DataHandler extends ClassDataHandler {

    @Override
    public void process(final TestGenerationData testGenerationData, final TestOutputData testOutputData) {
        if (testGenerationData.getClassLevelGenerationData().isExceptionThrownByAnyMethod()) {
            UnitTestLibraryTemplate unitTestLibraryTemplate = testGenerationData.getClassLevelGenerationData().getClassMetaData().getUnitTestLibraryTemplate();
            // requireNonNull makes a missing template fail with a NullPointerException rather than
            // being treated as non-JUnit 4. Any template other than JUNIT_4 adds nothing.
            final boolean isTargetClassTestJunit4 = Objects.requireNonNull(unitTestLibraryTemplate).equals(UnitTestLibraryTemplate.JUNIT_4);
            if (isTargetClassTestJunit4) {
                // Both imports are needed because the statement set below names the Rule
                // annotation and the ExpectedException type.
                ImportUtil.addImportStatement("org.junit.Rule", testOutputData);
                ImportUtil.addImportStatement("org.junit.rules.ExpectedException", testOutputData);
                testOutputData.setExceptionThrownStatement(new ExceptionThrownStatement(
                        new ExceptionThrownStateData("ExpectedException", "thrown", "none")));
            }
        }
    }
}
