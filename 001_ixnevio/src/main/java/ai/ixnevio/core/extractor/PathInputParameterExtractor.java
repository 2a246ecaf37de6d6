/*
 * Prepares and runs input parameter extraction for one path. create() finds the target dependency
 * among the path's dependencies and resolves metadata for the called method. It matches that
 * metadata to a method of the source class, deduplicates the path's dependencies, and bundles all
 * of it into an InputParameterExtractorInfo; any failed step logs a warning and returns an empty
 * Optional. extract() then runs InputParametersExtractor, derives the constructor, trims the path
 * name and wraps the results in PathInputParameters.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.dependencyextractors.TargetDependencyExtractor;
import ai.ixnevio.core.extractor.input.parameter.PathFailureReason;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PathInputParameterExtractor {

  /**
   * Built once by create() and shared with InputParametersExtractor, so every extraction on this
   * instance works on the same dependency state.
   */
  private final InputParameterExtractorInfo inputParameterExtractorInfo;
  ConstructorExtractor constructorExtractor = new ConstructorExtractor();
  /**
   * The path's test name before the trimming done by getRefactoredPathName.
   */
  private final String originalTestPathName;

  protected PathInputParameterExtractor(String originalTestPathName,
      InputParameterExtractorInfo inputParameterExtractorInfo) {
    this.originalTestPathName = originalTestPathName;
    this.inputParameterExtractorInfo = inputParameterExtractorInfo;
  }

  public static Optional<PathInputParameterExtractor> create(
      ClassModel testClassModel, ClassModel sourceClassModel, Path path) {

    String sourceClassName = sourceClassModel.getClassInformation().getCompleteName();
    var targetDependencyExtractor = new TargetDependencyExtractor(sourceClassName);

    List<DependencyInfo> targetDepedenciesCandidateList =
        targetDependencyExtractor.extractDependencies(path);

    // An empty candidate list ends creation before the target lookup is attempted.
    if (targetDepedenciesCandidateList.isEmpty()) {
      log.warn("Could not extract target dependencies from {}", path.getTestPathName());
      return Optional.empty();
    }

    // identifying the dependency related to target
    var targetDependency =
        targetDependencyExtractor.findTargetDependency(targetDepedenciesCandidateList);
    if (targetDependency == null) {
      log.warn("Could not extract target dependency from {}", path.getTestPathName());
      return Optional.empty();
    }

    MethodCallInfo methodCallInfoFromTargetDependency = targetDependency.getMethod();
    if (methodCallInfoFromTargetDependency == null) {
      log.warn("Could not extract methodCallInfo from {}", path.getTestPathName());
      return Optional.empty();
    }

    var methodMetadataExtractorCache = MethodMetadataExtractorCache.getInstance();

    // The target call's metadata comes from the lookup that allows inherited parameter types,
    // while each source method below uses the plain lookup with false as the last argument. A
    // source method matches when the two lookups give equal metadata, and the first match wins.
    MethodMetadata methodMetadataFromTargetDependency =
        methodMetadataExtractorCache.getMethodMetadataAllowingInheritedParamTypes(sourceClassName,
            methodCallInfoFromTargetDependency.getName(),
            methodCallInfoFromTargetDependency.getParameterTypes());
    MethodWithPaths methodWithPathsUnderTest =
         sourceClassModel.getMethods().stream()
            .filter(
                it ->
                    Objects.equals(
                        methodMetadataFromTargetDependency,
                        methodMetadataExtractorCache.getMethodMetadata(
                            sourceClassName,
                            it.getInfo().getName(),
                            it.getInfo().getParameterTypes(),
                            false)))
            .findFirst()
            .orElse(null);

    if (methodWithPathsUnderTest == null) {
      log.warn(
          "Could not find method with signature {} in {}",
          methodCallInfoFromTargetDependency.getSignature(),
          sourceClassName);
      return Optional.empty();
    }
    // Deduplication comes first, so both the full list and its LocalVariableCallDependency subset
    // are taken from the same deduplicated list, and the suggested-content copy runs on that list.
    List<Dependency> deDupDependencies = deDuplicateDependencies(path.getAllDependencies());
    ExtractTestInputParametersUtil.copySuggestedContentToContent(deDupDependencies);

    InputParameterExtractorInfo inputParameterExtractorInfo =
        new InputParameterExtractorInfo(
            methodWithPathsUnderTest.getInfo(),
            methodMetadataFromTargetDependency,
            testClassModel,
            sourceClassModel,
            deDupDependencies,
            getObjectCallDependencies(deDupDependencies),
            targetDependency);

    return Optional.of(
        new PathInputParameterExtractor(path.getTestPathName(), inputParameterExtractorInfo));
  }

  public PathInputParameters extract(boolean isDisabledMethod) {
    // Input parameters are extracted first because constructor extraction reads them.
    var inputParameters = new InputParametersExtractor(inputParameterExtractorInfo).extract();

    var constructor = constructorExtractor.extract(inputParameterExtractorInfo, inputParameters);
    var pathName = getRefactoredPathName(originalTestPathName);

    // Without a constructor, the signature is null and the exception list is empty; a null throws
    // list is also turned into an empty one.
    var constructorSignature = constructor == null ? null : constructor.getSignature();
    var constructorExceptions =
        constructor == null ?
            List.<String>of() :
            ListUtils.emptyIfNull(constructor.getThrowsExceptions());

    var failureReason = createFailureReason(isDisabledMethod);

    return new PathInputParameters(pathName, constructorSignature, constructorExceptions,
        inputParameters, isDisabledMethod, failureReason, List.of(),
        this.inputParameterExtractorInfo.getMockedStaticClassesWithCallRealMethods());
  }

  private PathFailureReason createFailureReason(boolean isDisabledMethod) {
    // Only disabled methods get a reason, which is always UNKNOWN_REASON with every other field
    // null.
    return isDisabledMethod ?
        new PathFailureReason(ExpressionCreatorFailureReasons.UNKNOWN_REASON.name(), null, null, null) :
        null;
  }

  private String getRefactoredPathName(String pathNameFromTestModel) {
    // Only one suffix is removed, and "WhenDefaultBranch" is checked first:
    // "saveWhenDefaultBranch" becomes "save" and "saveTest" becomes "save". A null name is
    // returned unchanged.
    if (StringUtils.endsWith(pathNameFromTestModel, "WhenDefaultBranch")) {
      return StringUtils.substringBeforeLast(pathNameFromTestModel, "WhenDefaultBranch");
    }
    if (StringUtils.endsWith(pathNameFromTestModel, "Test")) {
      return StringUtils.substringBeforeLast(pathNameFromTestModel, "Test");
    }
    return pathNameFromTestModel;
  }

  /*
   * this method might return null
   */
  public MethodCallInfo getMethodUnderTest() {
    // The caller in MethodInputParameterExtractor checks for null before using this value.
    return this.inputParameterExtractorInfo.getMethodUnderTest();
  }

  /*
   * There can be some duplicates in the dependencies list given for a path
   * this method removes duplicates from a dependency list
   */
  private static List<Dependency> deDuplicateDependencies(List<Dependency> dependencies) {
    // Keeps the first occurrence of each dependency, in the original order; equality depends on
    // Dependency's equals and hashCode.
    Set<Dependency> existingDependencies = new HashSet<>();
    List<Dependency> dependencyList = new ArrayList<>();

    dependencies.forEach(dependency -> {
      if (!existingDependencies.contains(dependency)) {
        dependencyList.add(dependency);
        existingDependencies.add(dependency);
      }
    });

    return dependencyList;
  }

  private static List<LocalVariableCallDependency> getObjectCallDependencies(
      List<Dependency> dependencies) {
    // Keeps only LocalVariableCallDependency instances, in list order.
    return dependencies.stream()
        .filter(LocalVariableCallDependency.class::isInstance)
        .map(LocalVariableCallDependency.class::cast)
        .toList();
  }
}
