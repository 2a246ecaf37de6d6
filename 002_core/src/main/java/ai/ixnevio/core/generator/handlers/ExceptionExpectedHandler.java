/*
 * Variant of the JUnit 5 assert-throws handler that always asserts a plain java.lang.Exception and
 * skips results whose type is a response status exception. It takes the last
 * ObjectCreationStatement with ObjectCallStateData out of the path so ThrowsHandler can wrap it in
 * the assertion. The JUnit 5 Assertions import is inherited from the parent.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStateData;
import ai.ixnevio.core.generator.util.ExceptionTypeUtil;

public class ExceptionExpectedHandler extends JUnit5AssertThrowsHandler {

    public ExceptionExpectedHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public String getExceptionType(InputParameter result) {
        return Exception.class.getCanonicalName();
    }

    @Override
    protected Statement extractThrowStatement(PathLevelDataForHandlers statementBean) {
        Statement throwStatement = null;
        // The loop keeps overwriting, so the last match wins; when nothing matches, null is
        // returned and nothing is removed.
        for (Statement statement : statementBean.getPathOutputData().getPathLevelStatements()) {
            if (statement instanceof ObjectCreationStatement && statement.getStateData() instanceof ObjectCallStateData) {
                throwStatement = statement;
            }
        }

        if (throwStatement != null) {
            statementBean.getPathOutputData().getPathLevelStatements().remove(throwStatement);
        }
        // For default test-call state data, the class name and variable name are cleared on the
        // removed statement before it is handed back.
        if (throwStatement instanceof ObjectCreationStatement &&
                ((ObjectCreationStatement) throwStatement).getStateData() instanceof ObjectCallDefaultTestJunitStateData) {
            ObjectCallDefaultTestJunitStateData stateData = ((ObjectCallDefaultTestJunitStateData) ((ObjectCreationStatement) throwStatement).getStateData());
            stateData.setSimpleClassName(null);
            stateData.setVarName(null);
        }
        return throwStatement;
    }

    @Override
    protected boolean needsExceptionHandling(InputParameter result) {
        // A null result means no exception is expected, so nothing is asserted.
        return result != null && !ExceptionTypeUtil.isResponseStatusException(result.getValue().getValueType());
    }
}
