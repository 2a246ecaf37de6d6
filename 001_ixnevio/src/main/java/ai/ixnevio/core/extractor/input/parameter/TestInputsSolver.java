/*
 * Recomputes the suggested input values of test paths so that each path's parameters again satisfy
 * the path they were generated for. recalculateSuggestedValues works on a copy of the parameters
 * and first tries InputParametersReconcile against older parameters when those are given. If that
 * does not fully reconcile, tryRecalculateWithFallback runs recalculateSuggestedValuesInternal,
 * which returns the copy unchanged, re-solves the stored Z3 constraints, or rebuilds the path with
 * ClassModelCreator and checks that it still takes the same branches. A
 * ConstraintNotSolvedException from that step leads to LLM attempts, and if those fail the path is
 * marked as failed. LLM attempts share state in PathToValueMap, keyed by class name, method
 * signature and path id, and that state is cleared after each attempt.
 */
package ai.ixnevio.core.extractor.input.parameter;

import static ai.ixnevio.core.di.DependencyInjector.getInstanceFromInjector;
import static ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons.ERROR_RECALCULATING_SUGGESTED_VALUES;

import ai.ixnevio.common.exception.AbstractFormException;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.TestInputsExtractor;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.llm.DataTypeToVariableNamePair;
import ai.ixnevio.core.llm.LLMMethodParameter;
import ai.ixnevio.core.llm.LLMValueFiller;
import ai.ixnevio.core.llm.LLMValueFiller.LLMValueFillerResult;
import ai.ixnevio.core.llm.PathToValueMap;
import ai.ixnevio.core.llm.content.LLMValueToContentCreator;
import ai.ixnevio.core.llm.objectcreators.InstanceObjectCreatorFactory;
import ai.ixnevio.core.llm.util.LLMValueUtil;
import ai.ixnevio.core.parser.ClassModelCreator;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.Prover;
import ai.ixnevio.core.parser.model.TargetObject;
import ai.ixnevio.core.smt.z3.SolverResultWithModel;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class TestInputsSolver {

  /**
   * Upper bound of LLM attempts in attemptLLMRetry: with 2, retryCount takes 0 and 1. Only the
   * second attempt is flagged as a retry and receives the first attempt's raw response.
   */
  public static final int TOTAL_RETRY_COUNT = 2;

  /**
   * <b>
   * Recalculate the Suggested Values of every path of every method in the given parameters, replacing the
   * parameters of each path with the recalculated ones.
   * </b>
   *
   * @param classModel         Model where the Test Cases will be extracted
   * @param baseInputParameters Parameters from where the Suggested Values will be read and calculated
   */

  public static void recalculateSuggestedValues(ClassModel classModel, TestInputParameters baseInputParameters) {
    // Nothing is returned, so results reach the caller only through the path objects already held
    // in baseInputParameters.
    recalculateSuggestedValuesForAllMethods(classModel, baseInputParameters.getMethods());
  }

  /**
   * Each path is resolved against its reference Path by source signature and test path name. It is
   * recalculated with no old parameters, so the reconcile step never runs on this route.
   */
  private static void recalculateSuggestedValuesForAllMethods(ClassModel classModel,
      List<MethodInputParameters> methodsToFill) {
    methodsToFill.forEach(methodInputParameters ->
        methodInputParameters.getPaths().forEach(pathInputParameters -> {
          String testPathName = pathInputParameters.getTestPathName();
          String sourceCodeMethodSignature = methodInputParameters.getMethod()
              .getSourceCodeSignature();
          Path referencePath = PathFinderUtil.findReferencePath(classModel, sourceCodeMethodSignature,
              testPathName);
          PathInputParameters pathInputParametersSolved = recalculateSuggestedValues(classModel,
              sourceCodeMethodSignature, referencePath, pathInputParameters, null);
          // The solved parameters are written back through copy on the original instance instead
          // of replacing it in the list.
          pathInputParameters.copy(pathInputParametersSolved);
        })
    );
  }

  /**
   * Either returns a reconciled copy or the result of the solver/LLM fallback. A null
   * oldPathInputParameters skips reconciliation entirely.
   */
  public static PathInputParameters recalculateSuggestedValues(ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath, PathInputParameters currentPathInputParameters,
      PathInputParameters oldPathInputParameters) {
    // Working on a copy keeps currentPathInputParameters untouched, so the fallback can restart
    // from it after a failed attempt.
    PathInputParameters pathInputParametersCopy = currentPathInputParameters.copy();
    boolean isFullyCompatible = false;
    if (oldPathInputParameters != null) {
      isFullyCompatible = new InputParametersReconcile(pathInputParametersCopy,
          oldPathInputParameters).reconcile();
    }
    if (isFullyCompatible) {
      return pathInputParametersCopy;
    }

    return tryRecalculateWithFallback(classModel, sourceCodeMethodModelSignature, referencePath,
        pathInputParametersCopy, currentPathInputParameters);
  }

  /**
   * Only ConstraintNotSolvedException triggers the second route; any other exception from the
   * first route propagates to the caller. Each route fills suggested values on its own working
   * copy and passes a further copy downstream.
   */
  private static PathInputParameters tryRecalculateWithFallback(ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath, PathInputParameters pathInputParametersCopy,
      PathInputParameters currentPathInputParameters) {
    PathInputParameters fullyCompatiblePathInputParam;
    try {
      // Primeiro tenta corrigir/recalcular a partir do estado copiado (alterando este objeto)
      pathInputParametersCopy.fillWithSuggestedValues();
      // The internal step may mutate the object it receives, for example in
      // adjustValuesOfPathInputParameters, which is why it gets a fresh copy.
      fullyCompatiblePathInputParam = recalculateSuggestedValuesInternal(classModel,
          sourceCodeMethodModelSignature, referencePath, pathInputParametersCopy.copy());
    } catch (ConstraintNotSolvedException e) {
      // Se falhar, reinicia do valor inicial (currentPathInputParameters) para a próxima tentativa
      pathInputParametersCopy = currentPathInputParameters.copy();
      pathInputParametersCopy.fillWithSuggestedValues();
      fullyCompatiblePathInputParam = handleConstraintNotSolvedException(classModel,
          sourceCodeMethodModelSignature, referencePath, pathInputParametersCopy.copy());
    }
    return fullyCompatiblePathInputParam;
  }

  /**
   * On success the LLM's parameters are returned. In every other case the given parameters come
   * back marked with ERROR_RECALCULATING_SUGGESTED_VALUES, so callers always receive a
   * PathInputParameters and never null.
   */
  private static PathInputParameters handleConstraintNotSolvedException(ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath, PathInputParameters pathInputParameters) {
    LLMResult llmResult = null;
    // When the LLM is not used for this path, llmResult stays null and the attached result info is
    // null as well.
    if (TestInputsSolverUtil.useLLMForCalculatingSuggestedValues(referencePath)) {
      llmResult = attemptLLMRetry(classModel, sourceCodeMethodModelSignature, referencePath, pathInputParameters);
      if (llmResult.llmSolvedInputParameters != null) {
        return llmResult.llmSolvedInputParameters;
      }
    }

    pathInputParameters.markPathFailure(ERROR_RECALCULATING_SUGGESTED_VALUES.name(),
        ERROR_RECALCULATING_SUGGESTED_VALUES.getMessageForUser());
    pathInputParameters.setLlmResultInfo(llmResult != null ? llmResult.llmResultInfo() : null);
    return pathInputParameters;
  }

  /**
   * Returns at the first attempt that yields solved parameters. A failed attempt hands its raw
   * response and result info on to the next one. Any exception ends the loop at once, and the info
   * records that the LLM was tried without success.
   */
  private static LLMResult attemptLLMRetry(ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath,
      PathInputParameters pathInputParameters) {
    LLMResultInfo llmResultInfo = null;
    Map<String, Object> previousLLMResponse = new HashMap<>();
    boolean shouldContinue = true;
    String classModelFullClassName = classModel.getFullClassName();
    for (int retryCount = 0; retryCount < TOTAL_RETRY_COUNT && shouldContinue; retryCount++) {
      try {
        LLMResult llmResult = recalculateSuggestedValuesUsingLLMForUnsolvedPath(classModel,
            sourceCodeMethodModelSignature, referencePath, pathInputParameters, retryCount != 0,
            previousLLMResponse);
        if (llmResult.llmSolvedInputParameters != null) {
          return llmResult;
        }
        // The next attempt receives this attempt's raw LLM response as previousResponse.
        previousLLMResponse = llmResult.rawLLMResponse;
        llmResultInfo = llmResult.llmResultInfo;
      } catch (AbstractFormException ex) {
        llmResultInfo = handleLLMAbstractFormException(classModelFullClassName,
            sourceCodeMethodModelSignature, referencePath, ex);
        shouldContinue = false;
      } catch (Throwable ex) {
        llmResultInfo = handleLLMThrowable(classModelFullClassName, sourceCodeMethodModelSignature,
            referencePath, ex);
        shouldContinue = false;
      } finally {
        // Runs on every iteration, including the early return of a successful result, so
        // PathToValueMap is empty for this path afterwards.
        PathToValueMap.clearMap(classModelFullClassName, sourceCodeMethodModelSignature,
            referencePath.getId());
      }
    }
    // Reached when every attempt failed or an exception stopped the loop; llmResultInfo is the
    // last attempt's info, or null if no attempt ran.
    return new LLMResult(null, llmResultInfo, new HashMap<>());
  }

  private static LLMResultInfo handleLLMAbstractFormException(String classModelFullClassName,
      String sourceCodeMethodModelSignature, Path referencePath, AbstractFormException ex) {
    // With four placeholders and five arguments, SLF4J treats the trailing exception as the
    // throwable and logs its stack trace.
    log.warn(
        "Fail to get values from LLM for path {} OF method {} of class {} - message {} ",
        referencePath.getId(),
        sourceCodeMethodModelSignature, classModelFullClassName, ex.getMessage(), ex);
    // Only the first of the three flags is set, the same shape the Throwable handler returns.
    return new LLMResultInfo(true, false, false);
  }

  private static LLMResultInfo handleLLMThrowable(String classModelFullClassName,
      String sourceCodeMethodModelSignature, Path referencePath, Throwable ex) {
    log.error("Fail to get values from LLM for path {} OF method {} of class {}",
        referencePath.getId(), sourceCodeMethodModelSignature, classModelFullClassName, ex);
    return new LLMResultInfo(true, false, false);
  }

  /**
   * Integration tests skip the LLM. Otherwise LLMValueFiller fills values, the LLM-filled map is
   * turned into suggested values for parameters, target-building parameters and mocked method
   * return values, and the path is recreated with those values plus predefined return values. The
   * recreated class must take the same path; its first extracted path, filled and marked as solved
   * by Prover.LLM, is the result. Every failure returns null parameters with the filler's raw
   * response, so attemptLLMRetry can pass that response to the next attempt.
   */
  private static LLMResult recalculateSuggestedValuesUsingLLMForUnsolvedPath(ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath,
      PathInputParameters pathInputParametersCopy, boolean isRetryAttempt,
      Map<String, Object> previousResponse) {
    TestType classModelTestType = classModel.getTestType();
    // All-false info; attemptLLMRetry still loops, and each attempt returns here again.
    if (classModelTestType == TestType.INTEGRATION_TEST) {
      return new LLMResult(null,
          new LLMResultInfo(false, false, false), new HashMap<>());
    }
    Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap = TestInputsSolverUtil.getMethodCallDependenciesMapping(
        referencePath);
    LLMValueFiller llmValueFiller = new LLMValueFiller(classModel, pathInputParametersCopy,
        referencePath, sourceCodeMethodModelSignature, methodNamesToUUIDMap, isRetryAttempt,
        previousResponse);
    LLMValueFillerResult llmValueFillerResult = llmValueFiller.valueFillerWithLLM();
    String classModelFullClassName = classModel.getFullClassName();

    // PathToValueMap is cleared on this and every later exit of this method.
    if (llmValueFillerResult != LLMValueFillerResult.SUCCESS) {
      PathToValueMap.clearMap(classModelFullClassName, sourceCodeMethodModelSignature,
          referencePath.getId());
      LLMResultInfo llmResultInfo = new LLMResultInfo(
          llmValueFillerResult != LLMValueFillerResult.NOT_USED, false, false);
      return new LLMResult(null, llmResultInfo, llmValueFiller.getRawLLMResponse());
    }
    Map<String, List<Value>> mapAllValuesInputParameters = pathInputParametersCopy.getMapAllValues();
    // Method call return values are the values whose uuid appears among the dependency mapping's
    // values.
    List<Value> methodReturnValueList = getMethodReturnValuesToBePopulatedByLLM(
        mapAllValuesInputParameters, methodNamesToUUIDMap);

    List<Value> valuesSuggested = getSuggestionFromParametersUsingLLM(classModelTestType,
        classModelFullClassName,
        sourceCodeMethodModelSignature, referencePath.getId(), referencePath.getParameters(),
        referencePath.getTargetObject() != null
            ? referencePath.getTargetObject().getParametersToBuildTarget() : List.of(),
        methodReturnValueList);

    Value valueExceptionToThrow = pathInputParametersCopy.getValueChangedToException();
    Map<String, Value> valuesPreDefined = new LinkedHashMap<>();
    // A return value becomes predefined when it has content or suggested content. A NULL-typed
    // value is kept even with neither, because a null return is itself the value.
    for (Value returnValue : methodReturnValueList) {
      Content filledContent =
          returnValue.getContent() != null ? returnValue.getContent()
              : returnValue.getSuggestedContent();
      if (filledContent == null
          && IxnevioType.NULL != returnValue.getIxnevioType()) {
        continue;
      }
      populatePreDefinedValuesMap(valuesPreDefined, returnValue);
    }

    ClassModel newClassModel;
    try {
      ClassInformation classInformation = new ClassInformationBuilder().build(
          classModelFullClassName);
      newClassModel = new ClassModelCreator().recreatePath(classInformation,
          classModel.getConstructors(), sourceCodeMethodModelSignature, referencePath,
          valuesSuggested, valuesPreDefined, valueExceptionToThrow,
          referencePath.getConstructorSignature());
    } catch (ConstraintNotSolvedException exception) {
      PathToValueMap.clearMap(classModelFullClassName, sourceCodeMethodModelSignature,
          referencePath.getId());
      log.error("Failed to recalculate suggested values using LLM{}", exception.getMessage());
      // Both the LLM-used and the second flag are set, but not the third, which is reserved for
      // full success.
      LLMResultInfo llmResultInfo = new LLMResultInfo(true, true, false);
      return new LLMResult(null, llmResultInfo, llmValueFiller.getRawLLMResponse());
    }

    PathToValueMap.clearMap(classModelFullClassName, sourceCodeMethodModelSignature,
        referencePath.getId());
    // Only the branch or catch-block match is required here; unlike
    // recalculateSuggestedValuesInternal, solver success on the new path is not checked.
    if (!wasGeneratedSamePath(referencePath, newClassModel)) {
      LLMResultInfo llmResultInfo = new LLMResultInfo(true, true, false);
      return new LLMResult(null, llmResultInfo, llmValueFiller.getRawLLMResponse());
    }
    // wasGeneratedSamePath checked the recreated class model, but the extracted parameters can
    // still be empty, hence this separate check.
    TestInputParameters extract = new TestInputsExtractor().extract(newClassModel, true);
    if (extract.getMethods().isEmpty() || extract.getMethods().get(0).getPaths().isEmpty()) {
      log.error("Cannot create path using LLM, falling back to default path creation strategy");
      LLMResultInfo llmResultInfo = new LLMResultInfo(true, true, false);
      return new LLMResult(null, llmResultInfo, llmValueFiller.getRawLLMResponse());
    }
    PathInputParameters pathInputParametersRecreated = extract.getMethods().get(0).getPaths()
        .get(0);
    // fillWithSuggestedValues returns the parameters used as the LLM result.
    PathInputParameters llmSolvedInputParameters = pathInputParametersRecreated.fillWithSuggestedValues();
    // All three flags are set only on this success exit.
    LLMResultInfo llmResultInfo = new LLMResultInfo(true, true, true);
    llmSolvedInputParameters.setLlmResultInfo(llmResultInfo);
    llmSolvedInputParameters.setProver(Prover.LLM);
    return new LLMResult(llmSolvedInputParameters, llmResultInfo,
        llmValueFiller.getRawLLMResponse());
  }

  /**
   * Flattens every value list and keeps values whose uuid is a target of the method-call mapping.
   * containsValue scans the mapping once per value.
   */
  private static List<Value> getMethodReturnValuesToBePopulatedByLLM(
      Map<String, List<Value>> mapAllValuesInputParameters,
      Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap) {
    return mapAllValuesInputParameters.values().stream().flatMap(Collection::stream).filter(
        value -> methodNamesToUUIDMap.containsValue(value.getUuid())).toList();
  }

  /**
   * Null values are skipped. Values sharing a uuid overwrite each other, so the last one wins
   * while keeping the first insertion position in a LinkedHashMap.
   */
  private static void populatePreDefinedValuesMap(Map<String, Value> valuesMap, Value value) {
    if (value != null) {
      valuesMap.put(value.getUuid(), value);
    }
  }


  /**
   * Order is path parameters, then target-building parameters, then method return values. Each
   * entry is updated from the LLM-filled map before its Value is taken, and entries without a
   * Value are dropped.
   */
  private static List<Value> getSuggestionFromParametersUsingLLM(TestType testType, String className,
      String sourceCodeMethodModelSignature, String pathName, List<ParameterInfo> parameters,
      List<ParameterExercised> parametersToBuildTarget, List<Value> methodReturnValueList) {

    List<LLMMethodParameter> parametersList = Stream.concat(
        Stream.concat(
            LLMValueUtil.createParametersListInfo(parameters).stream(),
            LLMValueUtil.createParametersListExercised(parametersToBuildTarget).stream()),
        LLMValueUtil.createParametersListForMethodReturnValue(methodReturnValueList).stream())
        .toList();

    return parametersList.stream().map(p -> {
      updateValuesSuggestedByLLM(testType, className, sourceCodeMethodModelSignature,
          pathName, p);
      return p.getValue();
    }).filter(Objects::nonNull).toList();
  }

  /**
   * Rebuilds the reflected object of the parameter's Value only when LLMValueToContentCreator
   * finds LLM content for it, and then clears the second reflection check. Without LLM content the
   * Value is left as it was. The content object itself is used only for the null check.
   */
  private static void updateValuesSuggestedByLLM(TestType testType, String className,
      String sourceCodeMethodModelSignature, String pathName, LLMMethodParameter parameter) {
    String uuid = parameter.getUuid();
    String variableName = parameter.getVariableName();
    Value value = parameter.getValue();
    // The factory comes from the dependency injector on each call.
    InstanceObjectCreatorFactory instanceObjectCreatorFactory = getInstanceFromInjector(
        InstanceObjectCreatorFactory.class);
    LLMValueToContentCreator llmValueToContentCreator = new LLMValueToContentCreator(pathName,
        uuid, variableName, className, sourceCodeMethodModelSignature, value, testType);
    Content content = llmValueToContentCreator.getContentFromLLMFilledMap();
    if (content != null) {
      value.changeObjectReturnedUsingReflection(
          instanceObjectCreatorFactory.createInstanceObject(value));
      value.setNeedReflectionSecondCheck(false);
    }
  }

  /**
   * Chooses among three strategies, tested in order. First, a prover-solved path with no changed
   * basic, collection or array value, no exercised catch block and no unfixed loop is returned as
   * is. Second, a prover-solved path with unchanged collections and arrays and no extra
   * second-check constraints is re-solved with its stored Z3 constraints. Otherwise the path is
   * recreated and must take the same path with solved values. For example, a prover-solved path
   * whose BASIC value has suggested content 5 but content 7 fails the first test and goes to the
   * second.
   */
  private static PathInputParameters recalculateSuggestedValuesInternal(ClassModel classModel,
      String sourceCodeMethodModelSignature, Path referencePath,
      PathInputParameters pathInputParametersCopy) {

    boolean problemWasSolvedByProver = pathInputParametersCopy.isProblemWasSolvedByProver();

    if (!problemWasSolvedByProver
        && classModel.getTestType() == TestType.INTEGRATION_TEST) {
      // For integration tests, a path the prover did not solve is never rebuilt here; the LLM
      // route also declines integration tests, so such a path ends up marked as failed.
      throw new ConstraintNotSolvedException("This problem could not be solved automatically.");
    }

    Map<String, List<Value>> mapAllValuesInputParameters = pathInputParametersCopy.getMapAllValues();
    boolean hasSomeCollectionOrArrayContentChanged = hasSomeCollectionOrArrayContentValueDifferentFromSuggestedValue(
        mapAllValuesInputParameters);

    if (problemWasSolvedByProver && !hasSomeBasicContentValueDifferentFromSuggestedValue(
        mapAllValuesInputParameters)
        && !hasSomeCollectionOrArrayContentChanged
        && referencePath.getCatchBlockExercised() == null
        && !referencePath.getSolverResult().isHadLoopNotFixed()) {
      return pathInputParametersCopy;
    }

    if (problemWasSolvedByProver
        && !hasSomeCollectionOrArrayContentChanged
        && !referencePath.getSolverResult().isConstraintsAddedForSecondCheck()
        && !referencePath.getSolverResult().isHadLoopNotFixed()
        && referencePath.getCatchBlockExercised() == null) {
      // Try-with-resources closes the Z3 context even when the unsolved case throws.
      try (var z3ContextManager = new Z3ContextManager()) {
        z3ContextManager.loadSolverFromString(referencePath.getSolverResult().getSolverConstraints());
        Map<String, List<Value>> mapAllValues = referencePath.getMapAllValues();
        // Expressions are added for the reference path's BASIC values that have suggested content,
        // not for the input parameters.
        createExpressionForValuesInvolvedInSolver(z3ContextManager, mapAllValues);
        SolverResultWithModel solverResultWithModel = z3ContextManager.solveValues();
        if (!solverResultWithModel.getSolverResult().isValuesSolved()) {
          throw new ConstraintNotSolvedException("Values informed could not solve the problem.");
        }
        // Copies the reference path's suggested content into the matching BASIC input values,
        // keyed by uuid.
        adjustValuesOfPathInputParameters(mapAllValues, mapAllValuesInputParameters);
      }
      return pathInputParametersCopy;
    }

    // Stays empty when the prover solved the path and only a catch block or second-check
    // constraints led here, so recreation runs without suggested values.
    List<Value> valuesSuggested = new ArrayList<>();

    if (!problemWasSolvedByProver
        || referencePath.getSolverResult().isHadLoopNotFixed()
        || hasSomeCollectionOrArrayContentChanged) {
      valuesSuggested = getSuggestionFromParametersAndTarget(referencePath.getParameters(),
          referencePath.getTargetObject(), mapAllValuesInputParameters);
    }

    Value valueExceptionToThrow = pathInputParametersCopy.getValueChangedToException();
    // A path through a catch block can only be recreated when some value was changed to throw the
    // exception.
    if (referencePath.getCatchBlockExercised() != null && valueExceptionToThrow == null) {
      throw new ConstraintNotSolvedException("Exception to throw was not identified.");
    }

    ClassInformation classInformation = new ClassInformationBuilder().build(
        classModel.getFullClassName());

    // Unlike the LLM route, no return values are predefined here.
    Map<String, Value> valuesPreDefined = new LinkedHashMap<>();
    ClassModel newClassModel = new ClassModelCreator().recreatePath(classInformation,
        classModel.getConstructors(), sourceCodeMethodModelSignature,
        referencePath, valuesSuggested, valuesPreDefined, valueExceptionToThrow,
        referencePath.getConstructorSignature());

    // Requires both the same branches or catch block and a solver result with values solved.
    if (!wasGeneratedSamePathAndSolved(referencePath, newClassModel)) {
      throw new ConstraintNotSolvedException("Values informed do not generate the same test case.");
    }
    TestInputParameters extract = new TestInputsExtractor().extract(newClassModel, true);
    PathInputParameters pathInputParametersRecreated = extract.getMethods().get(0).getPaths()
        .get(0);
    return pathInputParametersRecreated.fillWithSuggestedValues();
  }

  /**
   * Collects copies of values to suggest, each with its current content promoted to suggested
   * content and its reflected object rebuilt. The first pass takes the first value of each entry
   * when it is filled, BASIC and has suggested content. The second pass takes the path's
   * parameters and the target-building parameters. The result comes from a HashSet, so its order
   * is not defined, and whether a value found by both passes is kept once depends on Value's
   * equals and hashCode.
   */
  private static List<Value> getSuggestionFromParametersAndTarget(List<ParameterInfo> parameters,
      TargetObject targetObject, Map<String, List<Value>> mapAllValuesInputParameters) {
    InstanceObjectCreatorFactory instanceObjectCreatorFactory = getInstanceFromInjector(
        InstanceObjectCreatorFactory.class);
    Set<Value> set = new HashSet<>();
    for (Entry<String, List<Value>> entryMap : mapAllValuesInputParameters.entrySet()) {
      // Each list in the map must be non-empty here; an empty list throws
      // IndexOutOfBoundsException.
      Value firstValue = entryMap.getValue().get(0);
      if (firstValue.isFilled() && firstValue.getIxnevioType() == IxnevioType.BASIC
          && firstValue.getSuggestedContent() != null) {
        Value copy = firstValue.copy();
        copy.getAllValues().forEach(value -> {
          value.setSuggestedContent(value.getContent());
          value.setNeedReflectionSecondCheck(false);
          value.changeObjectReturnedUsingReflection(
              instanceObjectCreatorFactory.createInstanceObject(value));
        });
        set.add(copy);
      }
    }

    List<String> listUuids = parameters.stream().map(p -> p.getValue().getUuid())
        .collect(Collectors.toCollection(ArrayList::new));
    if (targetObject != null) {
      listUuids.addAll(targetObject.getParametersToBuildTarget().stream()
          .map(p -> p.getValue().getUuid()).toList());
    }

    set.addAll(listUuids.stream().map(uuid -> {
      List<Value> values = mapAllValuesInputParameters.get(uuid);
      // Uuids missing from the map map to null and are filtered out below.
      if (values == null || values.isEmpty()) {
        return null;
      }
      Value value = values.get(0).copy();
      value.getAllValues().forEach(v -> {
        v.setSuggestedContent(v.getContent());
        v.setNeedReflectionSecondCheck(false);
        // Mocks are reset to UNKNOWN with content cleared, so recreation does not reuse the mocked
        // value.
        if (v.getIxnevioType() == IxnevioType.MOCK) {
          v.setIxnevioType(IxnevioType.UNKNOWN);
          v.setSuggestedContent(null);
          v.setContent(null);
        } else {
          v.changeObjectReturnedUsingReflection(
              instanceObjectCreatorFactory.createInstanceObject(v));
        }
      });
      // The root object is rebuilt after its nested values were updated.
      value.changeObjectReturnedUsingReflection(
          instanceObjectCreatorFactory.createInstanceObject(value));
      return value;
    }).filter(Objects::nonNull).toList());

    return new ArrayList<>(set);
  }

  /**
   * Compares the first path of the first method of the recreated model. The match holds when both
   * branch lists are equal, or when both paths exercise a catch block with the same id. A model
   * with no method or no path never matches.
   */
  private static boolean wasGeneratedSamePath(Path referencePath, ClassModel newClassModel) {
    if (newClassModel.getMethods().isEmpty()
        || newClassModel.getMethods().get(0).getPaths().isEmpty()) {
      return false;
    }
    Path newPathGenerated = newClassModel.getMethods().get(0).getPaths().get(0);

    return referencePath.getBranches().equals(newPathGenerated.getBranches())
        ||
        (referencePath.getCatchBlockExercised() != null
            && newPathGenerated.getCatchBlockExercised() != null
            && referencePath.getCatchBlockExercised().getId() == newPathGenerated.getCatchBlockExercised().getId()
        );
  }

  private static boolean wasGeneratedSamePathAndSolved(Path referencePath,
      ClassModel newClassModel) {
    if (!wasGeneratedSamePath(referencePath, newClassModel)) {
      return false;
    }
    Path newPathGenerated = newClassModel.getMethods().get(0).getPaths().get(0);
    // A path with no solver result counts as unsolved.
    return newPathGenerated.getSolverResult() != null
        && newPathGenerated.getSolverResult().isValuesSolved();
  }

  /**
   * Only BASIC values with suggested content become solver expressions.
   */
  private static void createExpressionForValuesInvolvedInSolver(
      Z3ContextManager z3ContextManager, Map<String, List<Value>> mapAllValues) {
    mapAllValues.values().stream().flatMap(Collection::stream)
        .filter(v -> v.getIxnevioType() == IxnevioType.BASIC && v.getSuggestedContent() != null)
        .forEach(z3ContextManager::createExpressionForValue);
  }

  /**
   * True when any filled BASIC value has suggested content different from its content; values with
   * null suggested content never count.
   */
  static boolean hasSomeBasicContentValueDifferentFromSuggestedValue(
      Map<String, List<Value>> mapAllValuesInputParameters) {
    return mapAllValuesInputParameters.values().stream()
        .flatMap(Collection::stream).anyMatch(
            TestInputsSolver::isBasicValueInvolvedInSolverChanged);
  }

  /**
   * Same test as the BASIC one, but for COLLECTION and ARRAY values.
   */
  static boolean hasSomeCollectionOrArrayContentValueDifferentFromSuggestedValue(
      Map<String, List<Value>> mapAllValuesInputParameters) {
    return mapAllValuesInputParameters.values().stream()
        .flatMap(Collection::stream).anyMatch(
            TestInputsSolver::isCollectionOrArrayValueInvolvedInSolverChanged);
  }


  private static boolean isCollectionOrArrayValueInvolvedInSolverChanged(Value value) {
    return
        value.isFilled()
            && List.of(IxnevioType.COLLECTION, IxnevioType.ARRAY)
            .contains(value.getIxnevioType())
            && value.getSuggestedContent() != null
            && !value.getSuggestedContent().equals(value.getContent());
  }

  private static boolean isBasicValueInvolvedInSolverChanged(Value value) {
    return value.isFilled() && value.getIxnevioType() == IxnevioType.BASIC
        && value.getSuggestedContent() != null
        && !value.getSuggestedContent().equals(value.getContent());
  }

  /**
   * Keys missing from the reference map are skipped. When the first reference value under a key is
   * BASIC with suggested content, every BASIC input value under that key that has suggested
   * content receives it as both suggested content and content. The lambda's return acts as a
   * continue.
   */
  private static void adjustValuesOfPathInputParameters(Map<String, List<Value>> mapAllValues,
      Map<String, List<Value>> mapAllValuesInputParameters) {
    mapAllValuesInputParameters.forEach((k, listValues) -> {
      List<Value> valuesFromModel = mapAllValues.get(k);
      if (valuesFromModel == null) {
        return;
      }
      Value valueFromModel = valuesFromModel.get(0);
      if (valueFromModel.getIxnevioType() == IxnevioType.BASIC
          && valueFromModel.getSuggestedContent() != null) {
        listValues.stream().filter(
                v -> v.getIxnevioType() == IxnevioType.BASIC && v.getSuggestedContent() != null)
            .forEach(value -> {
              value.setSuggestedContent(valueFromModel.getSuggestedContent());
              value.setContent(value.getSuggestedContent());
            });
        return;
      }
    });
  }

  /**
   * llmSolvedInputParameters is null on every failed attempt; rawLLMResponse is what
   * attemptLLMRetry passes to the next attempt.
   */
  record LLMResult(PathInputParameters llmSolvedInputParameters,
                   LLMResultInfo llmResultInfo, Map<String, Object> rawLLMResponse) {

  }

}
