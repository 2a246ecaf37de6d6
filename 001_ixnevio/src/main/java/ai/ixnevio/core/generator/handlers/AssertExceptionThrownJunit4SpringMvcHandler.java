/*
 * Wraps the web MVC request statement of a path in a JUnit 4 assertThrows check. It reuses the
 * template flow of AssertExceptionThrownJunitHandler. Exceptions of the ResponseStatusException
 * type are not handled here, and the asserted type is always java.lang.Exception, imported with a
 * static assertThrows from org.junit.Assert.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallWebMvcStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.SpringSpecialClassUtil;

public class AssertExceptionThrownJunit4SpringMvcHandler extends AssertExceptionThrownJunitHandler {

    @Override
    protected boolean isValidException(InputParameter resultException) {
        return  resultException != null && !SpringSpecialClassUtil.isClassTypeResponseStatusException(resultException.getValue().getValueType());
    }

    @Override
    public String getExceptionTypeThrown(InputParameter resultException) {
        // The declared result type is ignored; the assertion always checks for Exception.
        return Exception.class.getCanonicalName();
    }

    @Override
    protected TestStatement removeObjectCreationStatementIfResultExceptionNonNull(PathLevelDataForHandlers pathLevelDataForHandlers) {
        TestStatement remove = null;

        // When several statements match, the last one wins; only that one is removed from the
        // path.
        for (TestStatement pathLevelStatement : pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements()) {
            if (pathLevelStatement instanceof ObjectCreationTestStatement && pathLevelStatement.getStateData() instanceof ObjectCallWebMvcStateData) {
                remove = pathLevelStatement;
            }
        }

        if (remove != null) {
            pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().remove(remove);
        }

        // A removed statement has its class name and variable name cleared only when its state
        // data is also ObjectCallDefaultTestJunitStateData. A null removal skips this block and is
        // returned, which makes the caller skip the path.
        if (remove instanceof ObjectCreationTestStatement statement
                && statement.getStateData() instanceof ObjectCallDefaultTestJunitStateData stateData) {
            stateData.setSimpleClassName(null);
            stateData.setVarName(null);
        }

        return remove;
    }

    @Override
    public void addImportStatements(TestOutputData outputData) {
        // Only the static assertThrows import is added here; the base handler separately imports
        // the exception class.
        ImportUtil.addStaticImportStatement("org.junit.Assert", "assertThrows", outputData);
    }
}
