/*
 * Recomputes suggested input values for test paths, either for one path or for every path of a
 * TestInputParameters. For one path it copies the parameters, fills suggestions, then either
 * returns them unchanged, re-solves the stored Z3 constraints with edited basic values pinned, or
 * regenerates the path through ClassModelFactory and accepts it only when the same path is reached
 * and solved. On ConstraintNotSolvedException it may try an LLM-based regeneration, then a retry
 * with filledByUser cleared, before rethrowing. Regenerated results are rebuilt with
 * TestInputParametersBuilder and get filledByUser flags back from the original parameters.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.TestInputParametersBuilder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.llm.LLMResultCache;
import ai.ixnevio.core.llm.LLMValueFiller;
import ai.ixnevio.core.llm.content.ContentResolver;
import ai.ixnevio.core.llm.objectcreators.ObjectCreatorFactory;
import ai.ixnevio.core.parser.ClassModelFactory;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.Prover;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;

import com.microsoft.z3.Expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains methods to configure and solve Inputs Parameters.
 *
 */
public final class TestInputsSolver {

  private static final Logger log = LoggerFactory.getLogger(TestInputsSolver.class);

  /**
   * Recreate test using new values informed in case we recreate the test registry using a previously
   * user filled test registry.
   *
   * @param loader Classloader used to load the classes and create objects.
   * @param classModel Model to create the Test if needed.
   * @param inputParameters Input parameters that the tool is generating based on user's input
   * @param recalculateAllMethods If all methods should be recalculated or pure setters should be skipped.
   * @param recalculateSuggestedValuesForIgnoredPaths If paths ignored by the system should also be recalculated.
   */
  @SuppressWarnings("java:S6809")
  public static void recalculateSuggestedValues(
    ClassLoader loader,
    ClassModel classModel,
    TestInputParameters inputParameters,
    boolean recalculateAllMethods,
    boolean recalculateSuggestedValuesForIgnoredPaths
  ) {
    // Unless recalculateAllMethods is set, single-argument methods whose signature starts with
    // "set" are skipped.
    var methods = inputParameters.getMethods();
    if (!recalculateAllMethods) {
      methods = TestInputsSolver.filterSetMethods(methods);
    }
    recalculateSuggestedValuesForAllMethods(
      loader,
      classModel,
      methods,
      recalculateSuggestedValuesForIgnoredPaths);
  }

  private static void recalculateSuggestedValuesForAllMethods(
    ClassLoader loader,
    ClassModel classModel,
    List<MethodInputParameters> methods,
    boolean recalculateSuggestedValuesForIgnoredPaths
  ) {
    // Each path is recalculated with fallbackOnFailure set, so an unsolved path yields its
    // previous values instead of an exception, and the outcome is handed to pathArgs.copy.
    methods.forEach(methodArgs -> methodArgs.getPaths().forEach(pathArgs -> {
      // System-ignored paths are skipped unless the flag asks for them.
      if (Boolean.FALSE.equals(recalculateSuggestedValuesForIgnoredPaths) && pathArgs.isIgnoredBySystem()) {
        return;
      }

      // We need to use the originalPathId (if present) because the path may be from other method (just like setters)
      String originalPathId = pathArgs.getCopiedFromPath() != null ? pathArgs.getCopiedFromPath() : pathArgs.getPathId();
      // The model method with this signature and a path with originalPathId must exist in
      // classModel, otherwise orElseThrow raises NoSuchElementException.
      var signature = methodArgs.getMethod().getSignature();
      pathArgs.copy(recalculateSuggestedValues(
        loader,
        classModel,
        signature,
        classModel.getMethods().stream()
          .filter(method -> method.getInfo().getSignature().equals(signature))
          .findFirst().orElseThrow()
          .getPaths().stream()
          .filter(p -> p.getId().equals(originalPathId))
          .findFirst().orElseThrow(),
        pathArgs,
        true
      ));
    }));
  }

  public static PathInputParameters recalculateSuggestedValues(
    ClassLoader loader,
    ClassModel classModel,
    String methodSignature,
    Path path,
    PathInputParameters pathParameters,
    boolean fallbackOnFailure
  ) {
    // All work happens on a copy of pathParameters; fallbackOnFailure decides whether an unsolved
    // path returns that copy or rethrows.
    var result = pathParameters.copy();
    try {
      result.fillWithSuggestedValues(loader);

      return recalculateSuggestedValuesInternal(
        loader,
        classModel,
        methodSignature,
        path,
        result,
        false
      );
    } catch (ConstraintNotSolvedException e) {
      // Records that the LLM was tried without a usable result, so the fallback result can be
      // marked with it.
      boolean useLLM = false;

      if (TestInputsSolverUtil.useLLMForCalculatingSuggestedValues(path)) {
        var llmResult = recalculateSuggestedValuesUsingLLMForUnsolvedPath(
          loader,
          classModel,
          methodSignature,
          path,
          result
        );

        // A solved LLM result is returned at once; otherwise usedLLM still tells "tried and
        // failed" apart from "not used".
        if (llmResult.llmSolvedInputParameters != null) {
          return llmResult.llmSolvedInputParameters;
        } else if (llmResult.usedLLM) {
          useLLM = true;
        }
      }

      if (fallbackOnFailure) {
        // If it is filled by user we try to solve it cleaning the filledByUser property
        // If not solved, return the path with the parameters previously filled by users
        result.setUsedLLM(useLLM);

        // The retry passes solveNoMatterWhat, so the user's edits are not asserted or forced; if
        // it also fails, the copy that still holds the user's values is returned.
        if (result.isFilledByUser()) {
          var cleanFilledByUserParameters = cleanFilledByUser(result);

          try {
            var solvedParameters = recalculateSuggestedValuesInternal(
              loader,
              classModel,
              methodSignature,
              path,
              cleanFilledByUserParameters,
              true);
            solvedParameters.setUsedLLM(useLLM);
            return solvedParameters;
          } catch (ConstraintNotSolvedException ignore) {
            return result;
          }
        }

        return result;
      }

      // Without fallback, the original solver exception propagates even when the LLM was tried.
      throw e;
    }
  }

  /**
   * Drops one-argument methods whose signature starts with "set"; e.g. setName(String) is removed,
   * while set(int, int) and setup() stay.
   */
  private static List<MethodInputParameters> filterSetMethods(List<MethodInputParameters> methods) {
    return methods.stream()
      .filter(Predicate.not(methodParameters -> methodParameters.getMethod().getSignature().startsWith("set")
        && methodParameters.getMethod().getParametersTypes().size() == 1))
      .toList();
  }

  /**
   * Returns null parameters whenever the LLM route fails; usedLLM is false only when the
   * integration-test guard applies or the filler reports NOT_USED.
   */
  private static LLMResult recalculateSuggestedValuesUsingLLMForUnsolvedPath(
    ClassLoader loader,
    ClassModel classModel,
    String methodSignature,
    Path path,
    PathInputParameters pathParameters
  ) {
    // PathOnlySolvedByProver is false, meaning the problem cannot be automatically solved
    // User input is needed
    if (!pathParameters.isProblemWasSolvedByProver() && classModel.getTestType() == TestType.INTEGRATION_TEST) {
      return new LLMResult(null, false);
    }

    var valueFiller = new LLMValueFiller(loader);

    var result = valueFiller.fillParameters(
      classModel,
      pathParameters,
      path,
      methodSignature
    );

    // Any filler outcome other than SUCCESS ends here, with NOT_USED mapped to usedLLM false and
    // every other failure to true.
    if (result != LLMValueFiller.LLMValueFillerResult.SUCCESS) {
      return new LLMResult(null, result != LLMValueFiller.LLMValueFillerResult.NOT_USED);
    }

    var mapAllValues = pathParameters.getMapAllValues();
    // The path model's parameter values receive content from ContentResolver and are then used as
    // fixed inputs when the path is regenerated.
    var parametersUsingLLM = getSuggestionFromParametersUsingLLM(loader, classModel.getFullClassName(),
      methodSignature, path.getId(), path.getParameters());

    var valueExceptionToThrow = obtainValueExceptionToThrow(mapAllValues);

    LLMResultCache.clearCache();
    ClassModel classModelWithOnePath;
    try {
      classModelWithOnePath = new ClassModelFactory(loader)
        .recreatePath(
          classModel,
          methodSignature,
          path,
          parametersUsingLLM,
          valueExceptionToThrow,
          path.getConstructorSignature()
        );
    } catch (ConstraintNotSolvedException e) {
      log.error("Failed to recalculate suggested values using LLM" + e.getMessage());
      return new LLMResult(null, true);
    }

    // If the LLM values lead to a different path or leave it unsolved, the prover flag on
    // pathParameters is cleared and the LLM result is discarded.
    if (!wasGeneratedSamePathAndSolved(path, classModelWithOnePath)) {
      pathParameters.setProblemWasSolvedByProver(false);
      return new LLMResult(null, true);
    }

    var inputParametersGenerated = new TestInputParametersBuilder().build(classModelWithOnePath);

    // Guards against an empty build before reading method 0, path 0.
    if (inputParametersGenerated.getMethods().isEmpty()
      || inputParametersGenerated.getMethods().get(0).getPaths().isEmpty()) {
      log.error("Cannot create path using LLM, falling back to default path creation strategy");
      return new LLMResult(null, true);
    }

    var basePath = inputParametersGenerated.getMethods().get(0).getPaths().get(0);

    // Suggested values of the regenerated path become the returned parameters, with filledByUser
    // flags copied from pathParameters and the prover set to LLM.
    var parameters = basePath.fillWithSuggestedValues(loader);

    var inputParameters = adjustFilledByUser(pathParameters, parameters);
    inputParameters.setUsedLLM(true);
    inputParameters.setProver(Prover.LLM);
    return new LLMResult(inputParameters, true);
  }

  private static List<Value> getSuggestionFromParametersUsingLLM(
    ClassLoader loader,
    String className,
    String methodSignature,
    String pathId,
    List<ParameterInfo> parameters
  ) {
    // Each parameter's Value is updated in place before it is collected, so the path model itself
    // carries the new content afterwards.
    return parameters.stream()
      .map(parameter -> {
        updateValuesSuggestedByLLM(
          loader,
          className,
          methodSignature,
          pathId,
          parameter.getValue().getUuid(),
          parameter.getName(),
          parameter.getValue()
        );
        return parameter.getValue();
      })
      .filter(Objects::nonNull)
      .toList();
  }

  private static void updateValuesSuggestedByLLM(
    ClassLoader loader,
    String className,
    String methodSignature,
    String pathId,
    String valueUuid,
    String varName,
    Value value
  ) {
    // Content is looked up by path id, value uuid, variable name, class and method signature.
    var contentResolver = new ContentResolver(
      pathId,
      value.getValueType(),
      value.getGenericValueType(),
      valueUuid,
      varName,
      className,
      methodSignature,
      loader
    );

    Content content = contentResolver.createContent();
    // A null content leaves the value untouched; otherwise the content becomes both current and
    // suggested, and an object of the value type is built from it so no second reflection check is
    // requested.
    if (content != null) {
      value.setContent(content);
      value.setSuggestedContent(content);
      value.setObjectReturnedUsingReflection(new ObjectCreatorFactory().createObjectOfType(loader, value.getValueType(), content));
      value.setNeedReflectionSecondCheck(false);
    }
  }

  private static PathInputParameters cleanFilledByUser(PathInputParameters pathInputParameters) {
    // The flags are cleared on a copy, for the path and for each input parameter, so the caller's
    // object keeps its user markers for the final fallback.
    var newCopy = pathInputParameters.copy();

    newCopy.setFilledByUser(false);
    newCopy.getInputParameters().forEach(p -> p.setFilledByUser(false));

    return newCopy;
  }

  /**
   * Tries three strategies in order and throws ConstraintNotSolvedException when the chosen one
   * cannot reproduce the path.
   */
  @SuppressWarnings("java:S3776")
  private static PathInputParameters recalculateSuggestedValuesInternal(
    ClassLoader loader,
    ClassModel classModel,
    String methodSignature,
    Path path,
    PathInputParameters pathParameters,
    boolean solveNoMatterWhat
  ) {
    var problemWasSolvedByProver = pathParameters.isProblemWasSolvedByProver();

    // If the solver hasn't solved all constraint (problemWasSolvedByProver == false)
    // we don't have a solvedAddedConstraintsForSecondCheck, so we need to add user changes something that return the same path
    if (!problemWasSolvedByProver && classModel.getTestType() == TestType.INTEGRATION_TEST) {
      throw new ConstraintNotSolvedException("This problem could not be solved automatically.");
    }

    var mapAllValues = pathParameters.getMapAllValues();
    var anyCollectionContentValueChanged = hasSomeCollectionOrArrayContentValueDifferentFromSuggestedValue(
      mapAllValues);

    // Nothing needs solving when the prover solved the path, no basic or collection/array value
    // differs from its suggestion, and there is neither a catch block to reach nor an unfixed
    // loop.
    if (problemWasSolvedByProver
      && !hasSomeBasicContentValueDifferentFromSuggestedValue(mapAllValues)
      && !anyCollectionContentValueChanged
      && path.getCatchBlockExercised() == null
      && !path.getSolverResult().isHadLoopNotFixed()
    ) {
      return pathParameters;
    }

    // When only basic values may have changed and the stored constraints were not extended for a
    // second check, the saved assertions are re-solved in Z3 instead of regenerating the whole
    // path.
    if (problemWasSolvedByProver
      && !anyCollectionContentValueChanged
      && !path.getSolverResult().isConstraintsAddedForSecondCheck()
      && !path.getSolverResult().isHadLoopNotFixed()
      && path.getCatchBlockExercised() == null
    ) {
      // try-with-resources closes the solver even when the unsolved case throws.
      try (var solver = new Z3Solver(loader)) {
        solver.parseAssertions(path.getSolverResult().getSolverConstraints());
        var mapAllSolverValues = path.getMapAllValues();
        // Creates solver expressions for every basic value of the path model that has a
        // suggestion.
        createExpressionForValuesInvolvedInSolver(solver, mapAllSolverValues);

        // With solveNoMatterWhat the user's edits are not asserted, so Z3 may pick any values that
        // satisfy the stored constraints.
        if (Boolean.FALSE.equals(solveNoMatterWhat)) {
          addNewConstraints(solver, mapAllValues);
        }

        var result = solver.solve();
        if (result.getSolverResult().isValuesSolved()) {
          // Copies suggestions from the path model's basic values, matched by uuid, into the
          // parameters as both suggested and current content.
          adjustValuesOfPathInputParameters(mapAllSolverValues, mapAllValues);
        } else {
          throw new ConstraintNotSolvedException("Values informed could not solve the problem.");
        }
      }

      return pathParameters;
    }

    List<Value> parameters;
    // When the prover solved the path, no loop is unfixed and no collection or array was edited,
    // only the edited basic values are forced (none under solveNoMatterWhat); otherwise
    // getSuggestionFromParameters reuses every filled basic value with a suggestion plus every
    // path parameter.
    var areParametersShouldUseSuggested = problemWasSolvedByProver
      && !path.getSolverResult().isHadLoopNotFixed()
      && !anyCollectionContentValueChanged;
    if (areParametersShouldUseSuggested) {
      parameters = solveNoMatterWhat
        ? new ArrayList<>()
        : obtainValuesSuggestedByUser(mapAllValues);
    } else {
      parameters = getSuggestionFromParameters(loader, path.getParameters(), mapAllValues);
    }

    var valueExceptionToThrow = obtainValueExceptionToThrow(mapAllValues);

    var classModelWithOnePath = new ClassModelFactory(loader).recreatePath(classModel, methodSignature, path,
      parameters, valueExceptionToThrow, path.getConstructorSignature());

    // The regenerated model must reach the same branches or the same catch block and be solved;
    // otherwise the prover flag on pathParameters is cleared before throwing.
    if (!wasGeneratedSamePathAndSolved(path, classModelWithOnePath)) {
      pathParameters.setProblemWasSolvedByProver(false);
      throw new ConstraintNotSolvedException("Values informed do not generate the same test case.");
    }

    var inputParametersGenerated = new TestInputParametersBuilder().build(classModelWithOnePath);
    var basePath = inputParametersGenerated.getMethods().get(0).getPaths().get(0);

    var parametersFilled = basePath.fillWithSuggestedValues(loader);
    return adjustFilledByUser(pathParameters, parametersFilled);
  }

  private static List<Value> getSuggestionFromParameters(
    ClassLoader loader,
    List<ParameterInfo> parametersInfo,
    Map<String, List<Value>> mapAllValues
  ) {
    // A HashSet merges the two sources, so duplicates are dropped by Value equality and the
    // returned order is not defined.
    Set<Value> parametersSet = new HashSet<>();
    for (var entry : mapAllValues.entrySet()) {
      var allValues = entry.getValue();
      var value = allValues.get(0);

      // Only the first Value of each uuid's list is inspected; in its copy every value from
      // getAllValues has its current content promoted to suggested content.
      if (value.isFilled() && value.getIxnevioType() == IxnevioType.BASIC && value.getSuggestedContent() != null) {
        var newValue = value.copy();
        newValue.getAllValues().forEach(listValue -> {
          listValue.setSuggestedContent(listValue.getContent());
          listValue.setNeedReflectionSecondCheck(false);
        });

        parametersSet.add(newValue);
      }
    }

    parametersSet.addAll(parametersInfo.stream()
      .map(parameter -> {
        var allValues = mapAllValues.get(parameter.getValue().getUuid());
        // Parameters with no entry for their uuid are skipped.
        if (allValues == null || allValues.isEmpty()) {
          return null;
        }
        var valueParent = allValues.get(0);
        var newValue = valueParent.copy();
        newValue.getAllValues().forEach(value -> {
          value.setSuggestedContent(value.getContent());
          value.setNeedReflectionSecondCheck(false);
          // Mock values are reset to UNKNOWN with no content, so they carry nothing into the
          // regeneration; other values get an object of their type built from the current content.
          if (value.getIxnevioType() == IxnevioType.MOCK) {
            value.setIxnevioType(IxnevioType.UNKNOWN);
            value.setSuggestedContent(null);
            value.setContent(null);
          } else {
            var content = value.getContent();
            var object = new ObjectCreatorFactory().createObjectOfType(loader, value.getValueType(), content);
            value.setObjectReturnedUsingReflection(object);
          }
        });

        return newValue;
      })
      .filter(Objects::nonNull)
      .toList()
    );

    return new ArrayList<>(parametersSet);
  }

  private static PathInputParameters adjustFilledByUser(PathInputParameters pathInputParametersOrig,
    PathInputParameters generatedParameters) {
    // The path-level flag is always copied; parameter flags are copied only for a user-filled
    // path, from the original parameter with the same model fingerprint, and parameters without a
    // match keep their generated flag.
    generatedParameters.setFilledByUser(pathInputParametersOrig.isFilledByUser());
    if (pathInputParametersOrig.isFilledByUser()) {
      // Set filledByUser property of filled values by the ones provided by the user
      generatedParameters.getInputParameters().forEach(parameter -> {
        var parameterParent = pathInputParametersOrig.findParameterByModelFingerprint(parameter.getModelFingerprint());
        if (parameterParent != null) {
          parameter.setFilledByUser(parameterParent.isFilledByUser());
        }
      });
    }
    return generatedParameters;
  }

  private static boolean wasGeneratedSamePathAndSolved(Path parent, ClassModel classModelWithOnePath) {
    // An empty model counts as failure.
    if (classModelWithOnePath.getMethods().isEmpty()
      || classModelWithOnePath.getMethods().get(0).getPaths().isEmpty()) {
      return false;
    }

    var pathGenerated = classModelWithOnePath.getMethods().get(0).getPaths().get(0);

    // A path with different branches still counts as the same when both exercise a catch block
    // with the same id; in every case the generated solver result must report solved values.
    var generatedTheSamePath = parent.getBranches().equals(pathGenerated.getBranches())
      || (parent.getCatchBlockExercised() != null && pathGenerated.getCatchBlockExercised() != null
        && parent.getCatchBlockExercised().getId() == pathGenerated.getCatchBlockExercised().getId());
    var valuesWereSolved = pathGenerated.getSolverResult() != null && pathGenerated.getSolverResult().isValuesSolved();
    return generatedTheSamePath && valuesWereSolved;
  }

  private static void createExpressionForValuesInvolvedInSolver(Z3Solver solver,
    Map<String, List<Value>> mapAllSolverValues) {
    mapAllSolverValues
      .values()
      .stream()
      .flatMap(Collection::stream)
      .filter(value -> value.getIxnevioType() == IxnevioType.BASIC && value.getSuggestedContent() != null)
      .forEach(solver::getCachedExpr);
  }

  private static boolean hasSomeBasicContentValueDifferentFromSuggestedValue(Map<String, List<Value>> mapAllSolverValues) {
    return mapAllSolverValues
      .values()
      .stream()
      .flatMap(Collection::stream)
      .anyMatch(TestInputsSolver::isBasicValueInvolvedInSolverChanged);
  }

  private static boolean hasSomeCollectionOrArrayContentValueDifferentFromSuggestedValue(Map<String, List<Value>> mapAllSolverValues) {
    return mapAllSolverValues
      .values()
      .stream()
      .flatMap(Collection::stream)
      .anyMatch(TestInputsSolver::isCollectionOrArrayValueInvolvedInSolverChanged);
  }

  private static boolean isCollectionOrArrayValueInvolvedInSolverChanged(Value value) {
    // Counts as changed only when the value is filled, is a collection or array, has a suggestion,
    // and that suggestion differs from its content; a filled value with no suggestion never
    // counts.
    return value.isFilled() && List.of(IxnevioType.COLLECTION, IxnevioType.ARRAY).contains(value.getIxnevioType())
      && value.getSuggestedContent() != null && !value.getSuggestedContent().equals(value.getContent());
  }

  private static boolean isBasicValueInvolvedInSolverChanged(Value value) {
    // Same rule as above for basic values, and it is also used to pick edited values for pinning
    // and forcing.
    return value.isFilled() && value.getIxnevioType() == IxnevioType.BASIC && value.getSuggestedContent() != null
      && !value.getSuggestedContent().equals(value.getContent());
  }

  private static void adjustValuesOfPathInputParameters(Map<String, List<Value>> mapAllSolverValues,
    Map<String, List<Value>> mapAllValues) {
    // Skips uuids missing from the solver map and uuids whose first solver value is not a basic
    // value with a suggestion.
    mapAllValues.forEach((uuid, values) -> {
      var valuesSolverTmp = mapAllSolverValues.get(uuid);
      if (valuesSolverTmp == null) {
        return;
      }

      var valueSolver = valuesSolverTmp.get(0);
      if (valueSolver.getIxnevioType() != IxnevioType.BASIC || valueSolver.getSuggestedContent() == null) {
        return;
      }

      values
        .stream()
        .filter(value -> value.getIxnevioType() == IxnevioType.BASIC && value.getSuggestedContent() != null)
        .forEach(value -> {
          value.setSuggestedContent(valueSolver.getSuggestedContent());
          value.setContent(value.getSuggestedContent());
        });
    });
  }

  private static void addNewConstraints(Z3Solver solver, Map<String, List<Value>> mapAllSolverValues) {
    // Only the first Value per uuid is checked; for each edited basic value it asserts that
    // getExpr(value, true) equals getExpr(value, false), tying the two in Z3.
    for (var entry : mapAllSolverValues.entrySet()) {
      var allValues = entry.getValue();
      var value = allValues.get(0);

      if (isBasicValueInvolvedInSolverChanged(value)) {
        Expr expression = solver.getExpr(value, false);
        Expr newExpression = solver.getExpr(value, true);
        solver.addAssertion(solver.getContext().mkEq(newExpression, expression));
      }
    }
  }

  /**
   * Returns the first value of each uuid only when it is a basic value edited away from its
   * suggestion, and an empty list when nothing changed.
   */
  private static List<Value> obtainValuesSuggestedByUser(Map<String, List<Value>> mapAllValues) {
    List<Value> parameters = new ArrayList<>();

    for (var entry : mapAllValues.entrySet()) {
      var allValues = entry.getValue();
      var value = allValues.get(0);

      if (isBasicValueInvolvedInSolverChanged(value)) {
        parameters.add(value);
      }
    }

    return parameters;
  }

  /**
   * Returns the first EXCEPTION-typed value in the map's iteration order, checking only each
   * list's first element, or null when there is none.
   */
  private static Value obtainValueExceptionToThrow(Map<String, List<Value>> mapAllValues) {
    for (var entry : mapAllValues.entrySet()) {
      var allValues = entry.getValue();
      var value = allValues.get(0);

      if (value.getIxnevioType() == IxnevioType.EXCEPTION) {
        return value;
      }
    }

    return null;
  }

  private TestInputsSolver() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * @param usedLLM we need to set the used property to the InputParameters,
   * so the tool doesn't try to use the LLM again if this method returns false
   */
  record LLMResult(PathInputParameters llmSolvedInputParameters, boolean usedLLM) {

  }
}
