/*
 * Declares the JUnit 4 ExpectedException rule field for the test class. This happens only when the
 * class has expected exceptions and the configured unit test library template is JUNIT_4. It then
 * imports org.junit.Rule and ExpectedException and sets the class's exception statement with the
 * values ExpectedException, thrown and none; otherwise the output is left untouched.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.statements.ExceptionThrownStatement;
import ai.ixnevio.core.generator.statements.bean.ExceptionThrownStateData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.template.UnitTestLibraryTemplate;
import ai.ixnevio.core.generator.util.ImportManager;

import java.util.Objects;

public class ExpectedExceptionRuleHandler extends AbstractHandler {
    public ExpectedExceptionRuleHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        // Because of short-circuit evaluation, a missing template raises NullPointerException only
        // for classes that have expected exceptions.
        if (testGenerationData.getClassLevelGenerationData().hasExpectedExceptions() && Objects.requireNonNull(testGenerationData
                        .getClassLevelGenerationData().getTestFrameworkConfig().getUnitTestLibraryTemplate())
                .equals(UnitTestLibraryTemplate.JUNIT_4)) {
            importManager.addTypeIfNeeded("org.junit.Rule", testOutputData);
            importManager.addTypeIfNeeded("org.junit.rules.ExpectedException", testOutputData);
            testOutputData.setExceptionThrownStatement(
                    new ExceptionThrownStatement(new ExceptionThrownStateData("ExpectedException", "thrown", "none"))
            );
        }
    }

}
