/*
 * Wraps a path's object-creation statement in JUnit 5 assertThrows for the exact exception type
 * recorded on the path. Any non-null result exception qualifies, and RenderUtil locates and
 * removes the statement.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.RenderUtil;

public class AssertExceptionThrownJunit5Handler extends AssertExceptionThrownJunitHandler {
    @Override
    protected boolean isValidException(InputParameter resultException) {
        // Unlike the web MVC variants, no exception type is excluded.
        return resultException != null;
    }

    @Override
    protected TestStatement removeObjectCreationStatementIfResultExceptionNonNull(PathLevelDataForHandlers pathLevelDataForHandlers) {
        // A null return means the path had no creation statement, and the base handler then skips
        // the path.
        TestStatement testStatement = RenderUtil.removeObjectCreationStatement(pathLevelDataForHandlers);

        if (testStatement instanceof ObjectCreationTestStatement statement
                && statement.getStateData() instanceof ObjectCallDefaultTestJunitStateData stateData) {
            // Clears the names so the call is no longer declared or assigned as a named variable.
            stateData.setSimpleClassName(null);
            stateData.setVarName(null);
        }

        return testStatement;
    }

    @Override
    public String getExceptionTypeThrown(InputParameter resultException) {
        // Uses the value type stored on the result parameter, which the base handler then imports
        // and asserts.
        return  resultException.getValue().getValueType();
    }

    @Override
    public void addImportStatements(TestOutputData outputData) {
        ImportUtil.addStaticImportStatement("org.junit.jupiter.api.Assertions", "assertThrows", outputData);
    }
}
