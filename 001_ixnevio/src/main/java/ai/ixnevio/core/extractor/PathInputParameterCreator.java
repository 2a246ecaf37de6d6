/*
 * Collects the test input parameters for one execution path of a source class and packages them
 * with a constructor signature. The constructor indexes the source class's methods by source-code
 * signature and removes repeated dependencies from the path. It stores both in an
 * InputParameterCreatorInfo that the other methods share. getPathInputParameters then runs
 * InputParametersCreator on that info, takes the first constructor-type parameter and renders its
 * argument types as an "<init>(...) : void" signature.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.Dependency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PathInputParameterCreator {

  private final InputParameterCreatorInfo inputParameterCreatorInfo;
  private final Path path;

  public PathInputParameterCreator(
      ClassModel testClassModel, ClassModel sourceClassModel, Path path) {
    this.path = path;
    // Collectors.toMap throws IllegalStateException if two source methods share a source-code
    // signature, so signatures must be unique within the class.
    Map<String, MethodCallInfo> sourceMethodSignatureToCallInfoMap =
        sourceClassModel.getMethods().stream()
            .collect(Collectors.toMap(it -> it.getInfo().getSourceCodeSignature(), MethodWithPaths::getInfo));

    this.inputParameterCreatorInfo =
        new InputParameterCreatorInfo(
            sourceMethodSignatureToCallInfoMap,
            testClassModel,
            sourceClassModel,
            deDuplicateDependencies(path.getAllDependencies()));
  }

  public PathInputParameters getPathInputParameters() {
    List<InputParameter> inputParameters =
        new InputParametersCreator(inputParameterCreatorInfo).getInputParameters();
    // Only the first CONSTRUCTOR parameter counts; when there is none this is null, which yields
    // the no-argument signature.
    InputParameter consInputParam =
        inputParameters.stream()
            .filter(it -> it.getType().equals(InputParameterType.CONSTRUCTOR))
            .findFirst()
            .orElse(null);

    return new PathInputParameters(
        path.getTestPathName(),
        getConstructorSignature(consInputParam),
        List.of(),
        inputParameters,
        false, null, List.of(), Set.of());
  }

  public MethodCallInfo getMethodUnderTest() {
    return inputParameterCreatorInfo.getMethodUnderTest();
  }

  /**
   * Keeps the first occurrence of each dependency in its original order, so [A, B, A, C] becomes
   * [A, B, C]; Dependency's equals and hashCode decide what counts as a repeat.
   */
  private List<Dependency> deDuplicateDependencies(List<Dependency> dependencies) {
    Set<Dependency> existingDependencies = new HashSet<>();
    List<Dependency> dependencyList = new ArrayList<>();
    dependencies.forEach(
        dependency -> {
          if (!existingDependencies.contains(dependency)) {
            dependencyList.add(dependency);
            existingDependencies.add(dependency);
          }
        });

    return dependencyList;
  }

  /**
   * A null parameter gives "<init>() : void", while a parameter whose suggested content is not a
   * NewInstanceContent gives an empty string.
   */
  private String getConstructorSignature(InputParameter constructorInputParam) {
    StringBuilder constructorSignature = new StringBuilder();
    if (constructorInputParam != null) {
      Object contentValue = constructorInputParam.getValue().getSuggestedContentValue();
      if (contentValue instanceof NewInstanceContent nic) {
        constructorSignature
            .append("<init>(")
            .append(
                nic.getParameters().stream()
                    .map(
                        it -> {
                          Value value = it.getValue();
                          String type = value.getValueType();
                          // Adds the generic type in angle brackets, so a List value with generic
                          // String followed by an int value produces "<init>(List<String>,int) :
                          // void".
                          if (value.getGenericValueType() != null) {
                            type += "<" + value.getGenericValueType() + ">";
                          }
                          return type;
                        })
                    .collect(Collectors.joining(",")))
            .append(") : void");
      }
    } else {
      constructorSignature.append("<init>() : void");
    }
    return constructorSignature.toString();
  }
}
