/*
 * Web MVC variant of the JUnit 5 assertThrows handler. It keeps the JUnit 5 static import but
 * asserts plain Exception. It only accepts result exceptions that are not ResponseStatusException
 * types. The statement it wraps is the path's creation statement whose state data is
 * ObjectCallWebMvcStateData, rather than the one RenderUtil would pick.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallWebMvcStateData;
import ai.ixnevio.core.generator.util.SpringSpecialClassUtil;

public class AssertExceptionThrownSpringWebMvcHandler extends AssertExceptionThrownJunit5Handler {
    @Override
    public String getExceptionTypeThrown(InputParameter resultException) {
        // Always Exception, whatever type the path recorded.
        return Exception.class.getCanonicalName();
    }

    @Override
    protected TestStatement removeObjectCreationStatementIfResultExceptionNonNull(PathLevelDataForHandlers pathLevelDataForHandlers) {
        TestStatement remove = null;

        // Scans all path statements and keeps the last web MVC creation statement, so only that
        // one is removed.
        for (TestStatement pathLevelStatement : pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements()) {
            if (pathLevelStatement instanceof ObjectCreationTestStatement && pathLevelStatement.getStateData() instanceof ObjectCallWebMvcStateData) {
                remove = pathLevelStatement;
            }
        }

        if (remove != null) {
            pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().remove(remove);
        }

        // Names are cleared only if the state data is also ObjectCallDefaultTestJunitStateData; a
        // null result passes through and makes the base handler skip the path.
        if (remove instanceof ObjectCreationTestStatement statement
                && statement.getStateData() instanceof ObjectCallDefaultTestJunitStateData stateData) {
            stateData.setSimpleClassName(null);
            stateData.setVarName(null);
        }

        return remove;
    }

    @Override
    protected boolean isValidException(InputParameter resultException) {
        // Rejects both a missing result exception and a ResponseStatusException type.
        return resultException != null && !SpringSpecialClassUtil.isClassTypeResponseStatusException(resultException.getValue().getValueType());
    }
}
