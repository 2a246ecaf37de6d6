/*
 * Wraps each path that uses static parameters with non-real values in a try block. The block opens
 * one MockedStatic resource per static class. For a qualifying path, it adds the mockStatic
 * imports and builds the resources from the static variables already registered for that path. It
 * then moves every path statement except mock statements into the try body. Paths without such
 * parameters are left untouched.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.TryCatchBlockTestStatement;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchBlockStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TryStatementForStaticVariablesHandler extends ClassDataHandler {

  @Override
  public void process(TestGenerationData inputData, TestOutputData outputData) {
    for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
      for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
        PathInputParameters inputs = data.getInput();
        String targetClassName = inputData.getClassLevelGenerationData().getFullClassName();
        List<InputParameter> parametersStaticNotReal = inputs.findStaticNotReal();
        // Both checks must hold. A path whose static parameters are all real keeps its statements
        // unwrapped.
        if (inputs.hasStaticParameters() && !parametersStaticNotReal.isEmpty()) {
          PathOutputData pathOutputData = outputData.getPathOutputData(data);
          // Imports are added again for each qualifying path, and addition is done through
          // ImportUtil.
          getImports(outputData);
          createTryStatement(inputs, pathOutputData, outputData, targetClassName);
        }
      }
    }
  }

  public void getImports(TestOutputData outputData) {
    ImportUtil.addStaticImportStatement("org.mockito.Mockito", "mockStatic", outputData);
    ImportUtil.addImportStatement("org.mockito.MockedStatic", outputData);
  }

  public void createTryStatement(PathInputParameters inputs, PathOutputData pathOutputData, TestOutputData outputData, String targetClassName) {
    List<InputParameter> staticParameters = inputs.findByType(InputParameterType.STATIC);
    // Parameters are kept by the return value of their exercised method, not by their own value,
    // which leaves only statics whose call result is not REAL.
    staticParameters = staticParameters.stream()
            .filter(p -> p.getMethodExercised().getReturnValue().getIxnevioType() != IxnevioType.REAL)
            .collect(Collectors.toCollection(ArrayList::new));

    List<InputParameter> parametersStaticReal = inputs.findStaticAndReal();

    boolean targetMethodOrConstructorIsStatic = inputs.targetMethodIsStatic() || inputs.targetConstructorIsStatic();
    List<TestStatement> variablesTryStatement = new ArrayList<>();
    // The list is reversed, so try resources appear in the opposite order to the parameters.
    Collections.reverse(staticParameters);

    // Tracks class names already opened, so a class used by several parameters gets one resource.
    // For example, two parameters on the same class produce a single mockStatic.
    Set<String> deduplicationMockedVariables = new HashSet<>();
    staticParameters.forEach(p -> {
      String staticClassNameToMock = p.getValue().getValueType();
      String className = GeneratorClassUtil.extractClassNameForImport(staticClassNameToMock, outputData);
      GeneratorVariable generatorVariable = GeneratorVariableHandlerUtil.getVariableByTypeAndStatic(pathOutputData, staticClassNameToMock);
      // A class with no static variable registered for this path gets no resource.
      if (generatorVariable != null && !deduplicationMockedVariables.contains(staticClassNameToMock)) {
        // When real calls are needed, the resource is built with the real-calls flag and
        // CALLS_REAL_METHODS is imported statically.
        boolean needRealCalls =  RenderUtil.checkIfNeedRealCalls(staticClassNameToMock, parametersStaticReal, targetClassName, inputs, targetMethodOrConstructorIsStatic);
        if (needRealCalls) ImportUtil.addStaticImportStatement("org.mockito.Mockito", "CALLS_REAL_METHODS", outputData);
        variablesTryStatement.add(new TryCatchBlockTestStatement(
                new TryCatchStateData(
                        className, generatorVariable.getReferenceName(), needRealCalls, pathOutputData.getPathIdentifier())));
        deduplicationMockedVariables.add(staticClassNameToMock);
      }
    });

    ArrayList<TestStatement> testStatements = new ArrayList<>();

    // Every statement except a MockStateData statement goes into the try body, keeping its order.
    // Mock statements stay outside the block.
    for (TestStatement pathLevelStatement : pathOutputData.getPathLevelStatements()) {
      if (!(pathLevelStatement.getStateData() instanceof MockStateData))
        testStatements.add(pathLevelStatement);
    }

    TryCatchBlockTestStatement tryCatchBlockTestStatement = new TryCatchBlockTestStatement(
            new TryCatchBlockStateData(variablesTryStatement, testStatements, pathOutputData.getPathIdentifier()));
    pathOutputData.getPathLevelStatements().add(tryCatchBlockTestStatement);
    // Adding the block before removing the moved statements leaves the path with its mock
    // statements in original order, followed by the single try block.
    pathOutputData.getPathLevelStatements().removeAll(testStatements);
  }

}
