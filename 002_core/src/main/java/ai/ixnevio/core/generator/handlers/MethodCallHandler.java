/*
 * Appends the act statement of each test path, which calls the method under test with the path's
 * argument expressions. The call is made on the tested class for a static method, or on the
 * variable target otherwise. The return is captured into result only when the path expects no
 * exception and the method is not void. TestBodyGenerator.collectParameterValues supplies the
 * arguments and decides whether the return is asserted. The statement goes to the end of the
 * path's statements, after those added earlier.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.generator.util.StatementCommentHelper;
import ai.ixnevio.core.generator.util.TestBodyGenerator;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import ai.ixnevio.core.generator.variables.GeneratorVariables;

import java.util.ArrayList;
import java.util.List;

public class MethodCallHandler extends AbstractHandler {
    public MethodCallHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // The helpers are created once per process call and reused for all paths.
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);
        TestBodyGenerator testBodyGenerator = new TestBodyGenerator(classLoader);

        for (MethodLevelGenerationData methodData : testGenerationData.getMethodLevelGenerationData()) {
            for (PathInputParameters path : methodData.getInputs()) {
                PathLevelDataForHandlers pathLevelData = MockStatementGenerator.createParameterBean(
                        testOutputData, methodData, path);

                // For example, an int method on a path with no result exception is captured; a
                // void method, or any path expecting an exception, becomes a plain call with an
                // empty type and variable name.
                boolean shouldAssertReturn = pathLevelData.getResultException() == null &&
                        !TypeUtil.isVoid(methodData.getMethod().getInfo().getReturnType());

                List<String> callParams = new ArrayList<>();
                // callParams is filled in place with the argument expressions for the call.
                collectInputStatements(path, pathLevelData.getPathOutputData(),
                        pathLevelData.getMethodInputs(), callParams, testOutputData);

                boolean staticCall = path.targetMethodIsStatic();
                String targetClassName = staticCall ?
                        typeNameResolver.resolveTypeName(testOutputData.getClassBeingTest(), testOutputData) :
                        "target";

                String actComment = statementCommentHelper.buildActComment(methodData, pathLevelData.getPathOutputData());

                // Capturing and asserting are separate decisions: the value may be stored in
                // result and still be left unasserted if TestBodyGenerator decides so.
                boolean assertReturn = testBodyGenerator.shouldAssertReturn(methodData, shouldAssertReturn, testOutputData);

                ObjectCreationStatement methodCallStatement = new ObjectCreationStatement(
                        new ObjectCallDefaultTestJunitStateData(
                                shouldAssertReturn ? typeNameResolver.resolveTypeName(methodData.getMethod().getInfo().getReturnType(), testOutputData) : "",
                                shouldAssertReturn ? "result" : "",
                                targetClassName,
                                methodData.getMethod().getInfo().getName(),
                                callParams,
                                assertReturn,
                                methodData.getMethod().getInfo().getGenericReturnType()
                        ), actComment);

                if (shouldAssertReturn) {
                    // result is registered as a path variable only when the call stores its value
                    // there.
                    GeneratorVariables.addVariable(pathLevelData.getPathOutputData(), "result", "result");
                }

                pathLevelData.getPathOutputData().getPathLevelStatements().add(methodCallStatement);
            }
        }
    }

    private void collectInputStatements(PathInputParameters inputPath, PathOutputData outputData,
                                        List<InputParameter> methodParameters, List<String> inputs,
                                        TestOutputData testOutputData) {
        TestBodyGenerator testBodyGenerator = new TestBodyGenerator(classLoader);
        testBodyGenerator.collectParameterValues(inputPath, outputData, methodParameters, inputs, testOutputData);
    }
}
