/*
 * Registers one mocked variable for each static, not-real input parameter of each path of each
 * method in the class being generated. For each parameter it looks the value's uuid up in that
 * path's output data. Only when no variable exists for that uuid does it create a name, add an
 * import for the value type and record the variable as mocked. A uuid seen twice in one path
 * therefore yields a single variable.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.generator.variables.VariableUtil;

import java.util.List;

public class StaticVariablesDataHandler extends ClassDataHandler {

  @Override
  public void process(TestGenerationData inputData, TestOutputData outputData) {
    for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
      for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
        PathInputParameters input = data.getInput();
        List<InputParameter> parametersStaticNotReal = input.findStaticNotReal();
        parametersStaticNotReal.forEach(s -> {
          String uuid = s.getValue().getUuid();
          // The path's output data is fetched inside the lambda, so each parameter is checked
          // against the variables already registered for its own path, including ones added by
          // earlier iterations.
          PathOutputData pathOutputData = outputData.getPathOutputData(data);
          if (GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid) == null) {
            // The name comes from the value type passed through extractClassName and then
            // decapitalize, and it is handed to the variable generator with a null final argument.
            String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, StringUtils.decapitalize(ClassUtil.extractClassName(s.getValue().getValueType())), null);
            ImportUtil.addImportStatement(s.getValue().getValueType(), outputData);
            GeneratorVariableHandlerUtil.addMockedVariable(pathOutputData, uuid, s.getValue().getValueType(), variableName, false, true);
          }
        });
      }
    }
  }
}
