/*
 * Builds a ClassAbstractForm for a class. For each method of the base input parameters and each of
 * its test paths, it looks up the reference Path and produces a PathAbstractForm. That form's
 * abstract code is the method declaration taken from a compilation unit built for the path. Every
 * path works on a copy of its input parameters filled with suggested values. A throwable clears
 * that path's PathToValueMap entry, is logged and gives empty code. Integration tests, unsupported
 * parameters, a null compilation unit or having no variables also leave the code as "".
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.llm.DataTypeToVariableNamePair;
import ai.ixnevio.core.llm.LLMMethodParameter;
import ai.ixnevio.core.llm.PathToValueMap;
import ai.ixnevio.core.llm.util.LLMValueUtil;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.Path;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class AbstractFormSolverUtil {

  public static ClassAbstractForm calculateAbstractForm(ClassModel classModel,
      TestInputParameters baseInputParameters) {

    // Only the methods list of the base parameters is used.
    return calculateAbstractFormForAllMethods(classModel, baseInputParameters.getMethods());
  }

  private static ClassAbstractForm calculateAbstractFormForAllMethods(ClassModel classModel,
      List<MethodInputParameters> methodsToFill) {

    List<MethodAbstractForm> methodAbstractFormList = new ArrayList<>();
    // Output order follows methodsToFill and then each method's paths, one form per path. Failed
    // paths are included with empty code.
    methodsToFill.forEach(methodInputParameters -> {
      List<PathAbstractForm> pathAbstractFormList = new ArrayList<>();
      methodInputParameters.getPaths().forEach(
          pathInputParameters -> {
            String testPathName = pathInputParameters.getTestPathName();
            // The source-code signature is the key both for finding the reference path and for
            // clearing PathToValueMap on failure.
            String sourceCodeMethodSignature = methodInputParameters.getMethod().getSourceCodeSignature();
            Path referencePath =
                PathFinderUtil.findReferencePath(classModel, sourceCodeMethodSignature,
                    testPathName);

            PathAbstractForm pathAbstractForm =
                calculateAbstractFormForPath(classModel, sourceCodeMethodSignature, referencePath,
                    pathInputParameters);
            pathAbstractFormList.add(pathAbstractForm);
          });
      MethodAbstractForm methodAbstractForm =
          new MethodAbstractForm(methodInputParameters.getMethod().getName(),
              methodInputParameters.getMethod().getSourceCodeSignature(),
              pathAbstractFormList);
      methodAbstractFormList.add(methodAbstractForm);
    });
    return new ClassAbstractForm(methodAbstractFormList);
  }

  public static PathAbstractForm calculateAbstractFormForPath(
      ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath,
      PathInputParameters pathInputParameters) {

    // Suggested values are filled into a copy, and solving receives yet another copy of that
    // filled copy.
    PathInputParameters pathInputParametersCopy = pathInputParameters.copy();
    pathInputParametersCopy.fillWithSuggestedValues();

    // Catching Throwable keeps a failure in one path from stopping the remaining paths and
    // methods.
    try {
      return solveAbstractFormForPath(classModel,
          sourceCodeMethodModelSignature,
          referencePath,
          pathInputParametersCopy.copy());
    } catch (Throwable ex) {
      // Clears the map entry keyed by class name, method signature and path id for the failed
      // path.
      PathToValueMap.clearMap(classModel.getFullClassName(), sourceCodeMethodModelSignature,
          referencePath.getId());
      log.error("Fail to get values from LLM for path {} OF method {} of class {}",
          referencePath.getId(), sourceCodeMethodModelSignature,
          classModel.getFullClassName(), ex);
      return new PathAbstractForm(referencePath.getId(), referencePath.getTestPathName(), "");
    }
  }

  private static PathAbstractForm solveAbstractFormForPath(
      ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath,
      PathInputParameters pathInputParametersCopy) {

    // Integration tests skip solving entirely and get empty abstract code.
    if (classModel.getTestType() == TestType.INTEGRATION_TEST) {
      // for integration test empty path
      return new PathAbstractForm(referencePath.getId(),
          referencePath.getTestPathName(), "");
    }

    return calculateAbstractCode(referencePath,
        classModel,
        sourceCodeMethodModelSignature,
        pathInputParametersCopy);
  }


  public static PathAbstractForm calculateAbstractCode(
      Path referencePath, ClassModel classModel,
      String sourceCodeMethodModelSignature,
      PathInputParameters pathInputParameters) {

    PathAbstractForm pathAbstractForm =
        new PathAbstractForm(referencePath.getId(),
            referencePath.getTestPathName(), "");

    // Parameters are taken from the reference path. If any is unsupported, the form returns with
    // empty code before a compilation unit is built.
    List<LLMMethodParameter> parametersList = LLMValueUtil.createParametersList(referencePath);
    boolean hasAnyUnSupportedInputParameter =
        LLMValueUtil.hasAnyUnSupportedInputParameter(parametersList);

    if (hasAnyUnSupportedInputParameter) {
      return pathAbstractForm;
    }

    // The same map instance is handed to buildCompilationUnit and then to
    // getMethodDataTypeToVariableNamePairList, so these calls must stay in this order.
    HashMap<String, String> obfuscationMap = new HashMap<>();
    CompilationUnit methodCompilationUnit = LLMCompilationUtil.buildCompilationUnit(
        classModel,
        referencePath,
        sourceCodeMethodModelSignature,
        obfuscationMap);

    if (methodCompilationUnit == null) {
      return pathAbstractForm;
    }

    List<DataTypeToVariableNamePair> methodDataTypeToVariableNamePairList =
        LLMValueUtil.getMethodDataTypeToVariableNamePairList(obfuscationMap,
            pathInputParameters);

    List<DataTypeToVariableNamePair> constructorDataTypeToVariableNamePairList =
        LLMValueUtil.getConstructorDataTypeToVariableNamePairList(referencePath);

    // Solving continues if either the method list or the constructor list has entries.
    if (methodDataTypeToVariableNamePairList.isEmpty() && constructorDataTypeToVariableNamePairList.isEmpty()) {
      log.info("Empty Input Parameter List Nothing here to be solved by LLM");
      return pathAbstractForm;
    }

    // This is the only place abstract code is set; every earlier return leaves it as "".
    pathAbstractForm.setAbstractCode(LLMValueUtil.getMethodDeclaration(methodCompilationUnit));

    return pathAbstractForm;
  }

}
