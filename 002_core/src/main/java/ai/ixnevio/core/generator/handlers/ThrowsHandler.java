/*
 * Template for turning an expected exception into an assertion, for each input of each tested
 * method. When the subclass decides the result needs handling, the throwing statement is taken out
 * of the path and the assertion and exception imports are added. An assertion holding that
 * statement is then appended. Subclasses choose which results count, which statement throws, which
 * type is asserted and which assertion import is used.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownSpringWebMvcStateData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.MockStatementGenerator;

import java.util.List;

public abstract class ThrowsHandler extends AbstractHandler {

    /**
     * Shared with subclasses for their assertion imports.
     */
    protected final ImportManager importUtil;

    protected ThrowsHandler(ClassLoader classLoader) {
        super(classLoader);
        importUtil = new ImportManager(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : testGenerationData.getMethodLevelGenerationData()) {
            for (PathInputParameters input : methodLevelGenerationData.getInputs()) {
                PathLevelDataForHandlers statementBean = MockStatementGenerator.createParameterBean(testOutputData, methodLevelGenerationData, input);
                InputParameter result = input.findResultParameterException();
                if (needsExceptionHandling(result)) {
                    // The statement is extracted first because it is placed inside the assertion.
                    // List.of below rejects null, so this must return a statement.
                    Statement throwStatement = extractThrowStatement(statementBean);
                    String exceptionType = getExceptionType(result);
                    addAssertImport(testOutputData);
                    importUtil.addTypeIfNeeded(exceptionType, testOutputData);
                    // The assertion names its result variable result and holds the throwing
                    // statement as its only body statement.
                    AssertExceptionThrownSpringWebMvcStateData stateData = new AssertExceptionThrownSpringWebMvcStateData(exceptionType, "result", List.of(throwStatement));
                    NamedAssertStatement namedAssertStatement = new NamedAssertStatement(stateData);
                    statementBean.getPathOutputData().getPathLevelStatements().add(namedAssertStatement);

                }
            }
        }
    }


    /**
     * Returns whether this input's exception result gets an assertion.
     */
    protected abstract boolean needsExceptionHandling(InputParameter result);

    protected abstract Statement extractThrowStatement(PathLevelDataForHandlers statementBean);

    /**
     * Exception type to assert, also passed to the import manager.
     */
    public abstract String getExceptionType(InputParameter result);

    public abstract void addAssertImport(TestOutputData testOutputData);
}
