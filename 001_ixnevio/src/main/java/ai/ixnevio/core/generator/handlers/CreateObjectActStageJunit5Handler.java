/*
 * Builds the act-stage call statement for every path of every method under test. For each path it
 * gathers the handler data, renders the argument expressions and decides whether the return value
 * is captured. It then appends one call statement to the path's statement list. The receiver is
 * the short class name for a static target and the variable "target" otherwise. When the result is
 * captured, a "result" variable is also registered on the path so later stages can refer to it.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.InputParamUtil;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;

import java.util.ArrayList;
import java.util.List;

public class CreateObjectActStageJunit5Handler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData
                    .getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = data.getInput();
                PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil
                        .getDataForHandlersAtPathLevel(outputData, methodLevelGenerationData,
                                pathInputParameters);
                // The result is captured only when the path expects no exception and the method is
                // non-void. A path whose result is an exception therefore gets a bare call with no
                // assignment.
                boolean captureResult = (pathLevelDataForHandlers.getResultException() == null
                        && !TypeUtil.isVoid(methodLevelGenerationData.getReturnType()));
                // The call below fills this list in place with the argument expressions for the
                // method call.
                List<String> inputParameters = new ArrayList<>();
                createObjectForPathInputs(pathInputParameters,
                        pathLevelDataForHandlers.getPathOutputData(),
                        pathLevelDataForHandlers.getMethodInputs(),
                        pathLevelDataForHandlers.getMethodParameters(),
                        pathLevelDataForHandlers.isMethodHasOverloadedMethod(), inputParameters,
                        outputData);
                // A static method is called through the tested class's short name, which is
                // resolved against outputData's imports. Any other method is called on the literal
                // variable name "target".
                String target = pathInputParameters.targetMethodIsStatic() ? GeneratorClassUtil
                        .extractClassNameForImport(ClassUtil.extractClassName(
                                outputData.getClassBeingTest()), outputData) : "target";
                // The act comment is built from the method data and the path's output data.
                String comment = StatementUtil.getActComment(methodLevelGenerationData,
                        pathLevelDataForHandlers.getPathOutputData());
                // This runs before the statement is built because the flag it returns switches the
                // statement to its generic form. The call may also write into outputData.
                boolean genericCollectionData = RenderUtil.checkIfGenericUsedAndPopulateData(
                        methodLevelGenerationData, captureResult, outputData);
                // When no result is captured, the type and variable name are empty strings, so the
                // statement is rendered as a plain call without an assignment.
                ObjectCreationTestStatement objectCreationTestStatement =
                        new ObjectCreationTestStatement(
                                new ObjectCallDefaultTestJunitStateData(
                                        captureResult ? GeneratorClassUtil
                                                .extractClassNameForImport(
                                                        methodLevelGenerationData.getReturnType(),
                                                        outputData) : "",
                                        captureResult ? "result" : "",
                                        target,
                                        methodLevelGenerationData.getName(), inputParameters,
                                        genericCollectionData,
                                        methodLevelGenerationData.getGenericReturnType(),
                                        outputData), comment);
                // "result" is registered as a returned-object variable only when the statement
                // declares it. This keeps later references in step with the generated code.
                if (captureResult) {
                    GeneratorVariableHandlerUtil.addReturnedObjectVariable(
                            pathLevelDataForHandlers.getPathOutputData(),
                            "result", "result");
                }
                // The statement is added after any statements that earlier handlers put on this
                // path.
                pathLevelDataForHandlers.getPathOutputData()
                        .getPathLevelStatements().add(objectCreationTestStatement);
            }
        }
    }

    /**
     * Delegates to RenderUtil. Its output is the argument expressions it adds to inputParameters.
     */
    private void createObjectForPathInputs(PathInputParameters pathInputParameters,
                                           PathOutputData pathOutputData,
                                           List<InputParameter> methodInputs,
                                           List<MethodParameterMetadata> methodParameters,
                                           boolean methodHasOverloadedMethod,
                                           List<String> inputParameters,
                                           TestOutputData outputData) {
        RenderUtil.createObjectFromMethodInputsAndPopulateInputParameters(
                pathInputParameters, pathOutputData, methodInputs, methodParameters,
                methodHasOverloadedMethod, inputParameters, outputData);
    }
}
