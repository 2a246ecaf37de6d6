/*
 * Exception handling for JUnit 4 tests. For each expected exception that is not a response status
 * exception, it moves the last ObjectCreationStatement with ObjectCallStateData out of the path's
 * statements. ThrowsHandler then wraps that statement in assertThrows from org.junit.Assert. The
 * asserted type is always java.lang.Exception, whatever type was recorded.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStateData;
import ai.ixnevio.core.generator.util.ExceptionTypeUtil;

public class JUnit4AssertThrowsHandler extends ThrowsHandler {

    public JUnit4AssertThrowsHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    protected boolean needsExceptionHandling(InputParameter result) {
        // Null results, meaning no expected exception, and response status exceptions are left
        // alone.
        return result != null && !ExceptionTypeUtil.isResponseStatusException(result.getValue().getValueType());
    }

    @Override
    public String getExceptionType(InputParameter result) {
        return Exception.class.getCanonicalName();
    }

    @Override
    protected Statement extractThrowStatement(PathLevelDataForHandlers statementBean) {
        Statement throwStatement = null;
        // Scans the whole list and keeps the last match, so with several calls the final one is
        // taken as the throwing statement.
        for (Statement statement : statementBean.getPathOutputData().getPathLevelStatements()) {
            if (statement instanceof ObjectCreationStatement && statement.getStateData() instanceof ObjectCallStateData) {
                throwStatement = statement;
            }
        }

        // Removing it from the path keeps the call from appearing both outside and inside the
        // assertion.
        if (throwStatement != null) {
            statementBean.getPathOutputData().getPathLevelStatements().remove(throwStatement);
        }
        // The class and variable names are cleared only for default test-call state data.
        if (throwStatement instanceof ObjectCreationStatement &&
                ((ObjectCreationStatement) throwStatement).getStateData() instanceof ObjectCallDefaultTestJunitStateData) {
            ObjectCallDefaultTestJunitStateData stateData = ((ObjectCallDefaultTestJunitStateData) ((ObjectCreationStatement) throwStatement).getStateData());
            stateData.setSimpleClassName(null);
            stateData.setVarName(null);
        }
        return throwStatement;
    }

    @Override
    public void addAssertImport(TestOutputData testOutputData) {
        importUtil.addStatement("org.junit.Assert", "assertThrows", testOutputData);
    }

}
