/*
 * JUnit 5 form of the assert-throws step. Each path with an expected exception has its throwing
 * statement taken out through TestBodyGenerator. ThrowsHandler then wraps that statement in
 * Assertions.assertThrows for the exact recorded exception type.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.util.TestBodyGenerator;

public class JUnit5AssertThrowsHandler extends ThrowsHandler {

    public JUnit5AssertThrowsHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    protected boolean needsExceptionHandling(InputParameter result) {
        // Any non-null exception result is handled, response status exceptions included.
        return result != null;
    }

    @Override
    protected Statement extractThrowStatement(PathLevelDataForHandlers statementBean) {
        Statement throwStatement = TestBodyGenerator.removeThrowingStatement(statementBean);
        // For default test-call state data, the class name and variable name are cleared before
        // the statement is returned.
        if (throwStatement instanceof ObjectCreationStatement &&
                ((ObjectCreationStatement) throwStatement).getStateData() instanceof ObjectCallDefaultTestJunitStateData) {
            ObjectCallDefaultTestJunitStateData stateData = ((ObjectCallDefaultTestJunitStateData) ((ObjectCreationStatement) throwStatement).getStateData());
            stateData.setSimpleClassName(null);
            stateData.setVarName(null);
        }
        return throwStatement;
    }

    @Override
    public String getExceptionType(InputParameter result) {
        // The recorded value type is used as is, so java.lang.IllegalStateException is asserted as
        // that class rather than as Exception.
        return result.getValue().getValueType();
    }

    @Override
    public void addAssertImport(TestOutputData testOutputData) {
        importUtil.addStatement("org.junit.jupiter.api.Assertions", "assertThrows", testOutputData);
    }

}
