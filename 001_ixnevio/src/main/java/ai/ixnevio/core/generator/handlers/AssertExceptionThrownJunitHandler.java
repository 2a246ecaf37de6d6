/*
 * Template for handlers that turn a path's object-creation statement into an assertThrows check.
 * For each path of each method, it looks up the path's result exception and asks the subclass
 * whether to handle it. The subclass then removes the creation statement and reports the exception
 * type and imports. The removed statement becomes the only inner statement of a new assert
 * statement appended to the same path. Because it removes statements that other handlers added, it
 * must run after them.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownSpringWebMvcStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.InputParamUtil;

import java.util.List;

public abstract class AssertExceptionThrownJunitHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData){
        for (MethodLevelGenerationData data : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            List<PathInputLevelGenerationData> inputParametersList = data.getPathInputLevelGenerationData();
                
            for (PathInputLevelGenerationData pathInputLevelGenerationData : inputParametersList) {
                // Fetches the path output data whose statement list the subclass edits and this
                // method appends to.
                PathLevelDataForHandlers pathLevelDataForHandlers =
                        InputParamUtil.getDataForHandlersAtPathLevel(outputData, data, pathInputLevelGenerationData.getInput());

                InputParameter resultException = pathInputLevelGenerationData.getInput().findResultParameterException();

                if (isValidException(resultException)) {
                    TestStatement removedStatement = removeObjectCreationStatementIfResultExceptionNonNull(pathLevelDataForHandlers);
                    // When no creation statement is found, the path is left as is and no imports
                    // are added for it.
                    if (removedStatement == null) {
                        continue;
                    }

                    String exceptionClass = getExceptionTypeThrown(resultException);

                    // Imports are added only for paths that actually get an assertion, so a class
                    // with no such paths gets none of them.
                    addImportStatements(outputData);

                    // The exception class is imported separately from the static assertThrows
                    // import the subclass adds.
                    ImportUtil.addImportStatement(exceptionClass, outputData);
            
                    // The assertion names its result "result" and holds the removed statement as
                    // its one inner statement.
                    TestAssertStatement assertStatement = new TestAssertStatement(new AssertExceptionThrownSpringWebMvcStateData(exceptionClass, "result", List.of(removedStatement)));
                    pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().add(assertStatement);
                }
            }
        }
    }

    /**
     * Decides whether a path's result exception gets an assertion; null must be rejected, since
     * the caller passes it through unchecked.
     */
    protected abstract boolean isValidException(InputParameter resultException);

    /**
     * Must detach the statement from the path's statements and return it, or return null to skip
     * the path.
     */
    protected abstract TestStatement removeObjectCreationStatementIfResultExceptionNonNull(PathLevelDataForHandlers pathLevelDataForHandlers);

    /**
     * Returns the fully qualified class name to assert and import; only called after
     * isValidException accepted the parameter.
     */
    public abstract String getExceptionTypeThrown(InputParameter resultException);

    /**
     * Adds the static assertThrows import for the target framework.
     */
    public abstract void addImportStatements(TestOutputData outputData);
}
