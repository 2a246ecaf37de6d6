/*
 * Holds the inputs of one generated test path: a list of InputParameter entries plus user and
 * system status flags, read and written by Jackson in a fixed property order. Most lookups first
 * drop ignored parameters through getValidInputParameters and then filter by type, uuid, name or
 * result kind. copy, truncate, markAsTruncated and merge build or update paths while keeping the
 * rule, checked in the constructor and in setInputParameters, that a path which is not truncated
 * has at least one parameter. fillWithSuggestedValues fills every parameter and, for a path the
 * prover solved through a catch block, picks a call inside the try block to stub so that it throws
 * the caught exception. ready then reports whether the filled path can be turned into a test.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.TestInputsExtractorUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.SuggestedValueFiller;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.Priority;
import ai.ixnevio.core.parser.model.Prover;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Fixes the order in which Jackson writes the properties, so serialized paths come out the same
 * way for the same data.
 */
@JsonPropertyOrder({
    "pathId",
    "pathIdForUser",
    "testPathName",
    "nameDefinedByUser",
    "constructorSignature",
    "priorityDefinedByUser",
    "filledByUser",
    "priority",
    "modelFingerprint",
    "copiedFromPath",
    "problemWasSolvedByProver",
    "catchBlockExercised",
    "truncated",
    "inputParameters",
    "uuid",
    "deleted",
    "disabled",
    "ignoredBySystem",
    "isDisabledStatusUpdatedByUser",
    "lastExecutionStatus",
    "variablesCouldNotBeIsolated",
    "disabledReason",
    "prover",
    "usedLLM"
})
public class PathInputParameters {
  // Final, so the only way to get a path with another id is copy(newPathId, newTestPathName),
  // which also gives the new path a new uuid.
  private final String pathId;
  private final String pathIdForUser;
  // Final and kept by copy(PathInputParameters), which leaves the fingerprint of the receiving
  // path untouched.
  private final HashContent modelFingerprint;
  private String testPathName;
  private String constructorSignature;
  private boolean priorityDefinedByUser;
  private boolean nameDefinedByUser;
  // Left out of the JSON when null; copy(newPathId, newTestPathName) sets it to the pathId of the
  // first path in a chain of copies.
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private final String copiedFromPath;
  // Only read by fillWithSuggestedValues and throwExpectedExceptions, where it decides which
  // exception to stub; null means no catch block was exercised.
  private final TryCatchBlock catchBlockExercised;
  // The constructor and setInputParameters store their own ArrayList, which
  // fillWithSuggestedValues changes in place with removeIf; copy(PathInputParameters) instead
  // stores the other path's list itself, so both paths then share it.
  private List<InputParameter> inputParameters;
  // When true the parameter list may be empty, merge replaces this path outright and ready reports
  // false.
  private boolean truncated;
  private String variablesCouldNotBeIsolated;
  // fillWithSuggestedValues sets this back to false when it finds no call it can stub with the
  // caught exception.
  private boolean problemWasSolvedByProver;
  private Prover prover;
  private boolean usedLLM;
  private boolean filledByUser;
  private Priority priority;
  private boolean disabled;
  private boolean isDisabledStatusUpdatedByUser;
  private String disabledReason;
  private boolean deleted;
  private boolean ignoredBySystem;
  private TestFinalStatus lastExecutionStatus;
  // Never null after construction, because the constructor draws a random UUID when none is given.
  private String uuid;

  // Jackson builds instances through this constructor, and the copy and truncate methods reuse it,
  // so each of them passes the non-empty check below. The two flags taken as Boolean may be
  // missing from the JSON.
  @JsonCreator
  public PathInputParameters(@JsonProperty("pathId") String pathId,
      @JsonProperty("pathIdForUser") String pathIdForUser,
      @JsonProperty("name") String testPathName,
      @JsonProperty("nameDefinedByUser") Boolean nameDefinedByUser,
      @JsonProperty("constructorSignature") String constructorSignature,
      @JsonProperty("priorityDefinedByUser") Boolean priorityDefinedByUser,
      @JsonProperty("modelFingerprint") HashContent modelFingerprint,
      @JsonProperty("copiedFromPath") String copiedFromPath,
      @JsonProperty("problemWasSolvedByProver") boolean problemWasSolvedByProver,
      @JsonProperty("filledByUser") boolean filledByUser,
      @JsonProperty("catchBlockExercised") TryCatchBlock catchBlockExercised,
      @JsonProperty("inputParameters") List<InputParameter> inputParameters,
      @JsonProperty("priority") Priority priority,
      @JsonProperty("truncated") boolean truncated,
      @JsonProperty("disabled") boolean disabled,
      @JsonProperty("deleted") boolean deleted,
      @JsonProperty("ignoredBySystem") boolean ignoredBySystem,
      @JsonProperty("isDisabledStatusUpdatedByUser") boolean isDisabledStatusUpdatedByUser,
      @JsonProperty("uuid") String uuid,
      @JsonProperty("lastExecutionStatus") TestFinalStatus lastExecutionStatus,
      @JsonProperty("variablesCouldNotBeIsolated") String variablesCouldNotBeIsolated,
      @JsonProperty("disabledReason") String disabledReason,
      @JsonProperty("prover") Prover prover,
      @JsonProperty("usedLLM") boolean usedLLM) {
    // A path that is not truncated must bring at least one parameter: truncated=false with an
    // empty or null list throws before any field is set.
    if (!truncated && (inputParameters == null || inputParameters.isEmpty())) {
      throw new IllegalArgumentException("A path should have input parameters");
    }
    this.pathId = pathId;
    this.pathIdForUser = pathIdForUser;
    this.testPathName = testPathName;
    // Boolean.TRUE.equals turns a missing or null flag into false instead of failing on unboxing.
    this.nameDefinedByUser = Boolean.TRUE.equals(nameDefinedByUser);
    this.constructorSignature = constructorSignature;
    this.priorityDefinedByUser = Boolean.TRUE.equals(priorityDefinedByUser);
    this.modelFingerprint = modelFingerprint;
    this.copiedFromPath = copiedFromPath;
    this.problemWasSolvedByProver = problemWasSolvedByProver;
    this.filledByUser = filledByUser;
    this.catchBlockExercised = catchBlockExercised;
    //we need it to be mutable; a truncated path may come without parameters
    this.inputParameters = inputParameters != null ? new ArrayList<>(inputParameters) : new ArrayList<>();
    this.priority = priority;
    this.truncated = truncated;
    this.disabled = disabled;
    this.deleted = deleted;
    this.ignoredBySystem = ignoredBySystem;
    this.isDisabledStatusUpdatedByUser = isDisabledStatusUpdatedByUser;
    // Keeps a uuid read from JSON and gives a fresh random one to a path built without it.
    this.uuid = uuid != null ? uuid : UUID.randomUUID().toString();
    this.lastExecutionStatus = lastExecutionStatus;
    this.variablesCouldNotBeIsolated = variablesCouldNotBeIsolated;
    this.disabledReason = disabledReason;
    this.prover = prover;
    this.usedLLM = usedLLM;
  }

  // Applies the same non-empty rule as the constructor against the current truncated flag, so it
  // must be cleared only after a list with content is set.
  public void setInputParameters(List<InputParameter> inputParameters) {
    if (!truncated && (inputParameters == null || inputParameters.isEmpty())) {
      throw new IllegalArgumentException("A path should have input parameters");
    }
    this.inputParameters = inputParameters != null ? new ArrayList<>(inputParameters) : new ArrayList<>();
  }

  /**
   * Get all input parameters and ignore values that are unusable and ignore any irrelevant local
   * variables.
   *
   */
  @JsonIgnore
  public List<InputParameter> getInputParametersIgnoringIrrelevantLocalVariables() {
    // Works on a copy so that inputParameters itself is never reordered or shortened by this
    // method.
    var parametersAndLocalVariables = new ArrayList<>(inputParameters);
    //local variables whose value has a uuid
    var localVariables =
        parametersAndLocalVariables.stream()
            .filter(parameter -> parameter.getType() == InputParameterType.LOCAL_VARIABLE)
            .filter(
                param -> param.getValue().getUuid() != null
            ).toList();
    //remove these local variables
    parametersAndLocalVariables.removeAll(localVariables);
    //mocks related to these local variables are added again at the end
    localVariables
        .stream()
        .map(param -> parametersAndLocalVariables.stream()
            .filter(
                param2 -> param2.relatedToValue(param.getValue())
                    &&
                    param2.getValue().getIxnevioType() == IxnevioType.MOCK
            )
            .toList()
        )
        .flatMap(List::stream).toList()
        .forEach(parametersAndLocalVariables::add);

    // Ignored parameters are dropped last, from both the original positions and the appended
    // mocks.
    return parametersAndLocalVariables.stream()
        .filter(parameter -> !parameter.isIgnored())
        .toList();
  }

  /**
   * Get all input parameters and ignore values that are unusable.
   */
  @JsonIgnore
  public List<InputParameter> getValidInputParameters() {
    // Uses Stream.toList, so callers get a list they cannot change; for a truncated path it is
    // empty.
    return inputParameters.stream()
        .filter(parameter -> !parameter.isIgnored())
        .toList();
  }

  // Searches all parameters, ignored ones included, and returns the first whose fingerprint equals
  // the given one by Objects.equals, so a null fingerprint finds the first parameter without one;
  // null when nothing matches.
  public InputParameter findParameterByModelFingerprint(HashContent modelFingerprint) {
    return inputParameters.stream()
        .filter(param -> Objects.equals(modelFingerprint, param.getModelFingerprint()))
        .findFirst()
        .orElse(null);
  }

  // A null uuid matches nothing and yields an empty list, since the uuid != null test comes before
  // equals.
  public List<InputParameter> findParameterByTypeAndUuid(InputParameterType type, String uuid) {
    return getValidInputParameters().stream()
        .filter(
            parameter ->
                type == parameter.getType()
                    && uuid != null
                    && uuid.equals(parameter.getValue().getUuid())
        )
        .toList();
  }

  // The name must not be null, because name.equals is called on it for each valid parameter of the
  // given type.
  public List<InputParameter> findParameterByTypeAndName(InputParameterType type, String name) {
    return getValidInputParameters().stream()
        .filter(parameter -> type == parameter.getType() && name.equals(parameter.getName()))
        .toList();
  }

  // Returns the first valid parameter that TestInputsExtractorUtil counts as a constructor
  // parameter, or null when there is none.
  public InputParameter findConstructorParameter() {
    return getValidInputParameters().stream()
        .filter(TestInputsExtractorUtil::isInputParameterConstructorType)
        .findFirst()
        .orElse(null);
  }

  public boolean targetMethodIsStatic() {
    // A truncated path has no parameters, so it is also reported as static here.
    return findConstructorParameter() == null; //If the object is not created, then it is a static target method.
  }

  public InputParameter findResultParameter() {
    return getValidInputParameters().stream()
        .filter(parameter -> parameter.getType() == InputParameterType.RESULT)
        .findFirst()
        .orElse(null);
  }

  public InputParameter findResultParameterException() {
    var resultParameter = findResultParameter();

    // Only a result whose value has type EXCEPTION counts; a normal result, or no result at all,
    // gives null.
    if (resultParameter != null && resultParameter.getValue().getIxnevioType() == IxnevioType.EXCEPTION) {
      return resultParameter;
    }

    return null;
  }

  // Collects the exception names declared by the exercised methods of valid, non-static
  // parameters; for example throws lists [A, B] and [B, C] give [A, B, C], because distinct keeps
  // the first occurrence in order.
  public List<String> findThrownExceptions() {
    return getValidInputParameters().stream()
        .filter(inputParameter -> inputParameter.getMethodExercised() != null)
        .filter(inputParameter -> inputParameter.getType() != InputParameterType.STATIC)
        .map(
            inputParameter -> inputParameter.getMethodExercised()
                .getThrowsExceptions()        //some times this is null
        )
        .filter(Objects::nonNull)
        .flatMap(List::stream)
        .distinct() //there should be no two equal exceptions
        .collect(
            Collectors.toCollection(ArrayList::new)
        ); //collected into a mutable list
  }

  // Static parameters whose value is anything but REAL; findStaticAndReal returns the rest, so the
  // two together cover all valid static parameters.
  public List<InputParameter> findStaticNotReal() {
    return findByType(InputParameterType.STATIC).stream()
        .filter(parameter -> parameter.getValue().getIxnevioType() != IxnevioType.REAL)
        .toList();
  }

  public List<InputParameter> findStaticAndReal() {
    return findByType(InputParameterType.STATIC).stream()
        .filter(parameter -> parameter.getValue().getIxnevioType() == IxnevioType.REAL)
        .toList();
  }

  public List<InputParameter> findByType(InputParameterType type) {
    return getValidInputParameters().stream()
        .filter(parameter -> parameter.getType() == type)
        .toList();
  }

  // True when at least one valid, not ignored, parameter has type STATIC.
  public boolean hasStaticParameters() {
    return !findByType(InputParameterType.STATIC).isEmpty();
  }

  public boolean hasFieldWithAutowired() {
    return !findByType(InputParameterType.FIELD_WITH_AUTOWIRED).isEmpty();
  }

  /**
   * Copy all data of input parameters into a new instance of {@link PathInputParameters}.
   * The new path receives a new pathId.
   */
  public PathInputParameters copy(
      String newPathId,
      String newTestPathName
  ) {
    // copiedFromPath points to the first path of a chain: copying P1 gives P1, and copying that
    // copy still gives P1. Parameters are copied one by one with InputParameter::copy, and the
    // uuid is new.
    return new PathInputParameters(newPathId, this.pathIdForUser, newTestPathName,
        this.nameDefinedByUser,
        this.constructorSignature,
        this.priorityDefinedByUser,
        this.modelFingerprint,
        copiedFromPath != null ? copiedFromPath : pathId,
        this.problemWasSolvedByProver,
        this.filledByUser,
        this.catchBlockExercised,
        this.inputParameters.stream().map(InputParameter::copy).toList(),
        this.priority,
        this.truncated,
        this.disabled,
        this.deleted,
        this.ignoredBySystem,
        this.isDisabledStatusUpdatedByUser,
        UUID.randomUUID().toString(), //keep this, when the pathId changes the uuid should change
        this.lastExecutionStatus,
        this.variablesCouldNotBeIsolated,
        this.disabledReason,
        this.prover,
        this.usedLLM
    );
  }

  public PathInputParameters copy() {
    // Keeps pathId, copiedFromPath and uuid, so the result is a second object for the same path
    // with its own parameter copies.
    return new PathInputParameters(pathId, this.pathIdForUser, testPathName,
        this.nameDefinedByUser,
        this.constructorSignature,
        this.priorityDefinedByUser,
        this.modelFingerprint,
        this.copiedFromPath,
        this.problemWasSolvedByProver,
        this.filledByUser,
        this.catchBlockExercised,
        this.inputParameters.stream().map(InputParameter::copy).toList(),
        this.priority,
        this.truncated,
        this.disabled,
        this.deleted,
        this.ignoredBySystem,
        this.isDisabledStatusUpdatedByUser,
        this.uuid,
        this.lastExecutionStatus,
        this.variablesCouldNotBeIsolated,
        this.disabledReason,
        this.prover,
        this.usedLLM
    );
  }

  // Changes this path in place and returns it. pathId, pathIdForUser, modelFingerprint,
  // copiedFromPath and catchBlockExercised stay as they are, and the uuid is taken from the other
  // path.
  public PathInputParameters copy(PathInputParameters newPathInputParameters) {
    this.testPathName = newPathInputParameters.testPathName;
    this.nameDefinedByUser = newPathInputParameters.nameDefinedByUser;
    this.constructorSignature = newPathInputParameters.constructorSignature;
    this.priorityDefinedByUser = newPathInputParameters.priorityDefinedByUser;
    //modelFingerprint is not copied
    this.problemWasSolvedByProver = newPathInputParameters.problemWasSolvedByProver;
    // and copiedFromPath should not change
    this.filledByUser = newPathInputParameters.filledByUser;
    // Assigns the other path's list directly, without the non-empty check and without copying it.
    this.inputParameters = newPathInputParameters.inputParameters;
    this.priority = newPathInputParameters.priority;
    this.truncated = newPathInputParameters.truncated;
    this.disabled = newPathInputParameters.disabled;
    this.deleted = newPathInputParameters.deleted;
    this.ignoredBySystem = newPathInputParameters.ignoredBySystem;
    this.isDisabledStatusUpdatedByUser = newPathInputParameters.isDisabledStatusUpdatedByUser;
    this.uuid = newPathInputParameters.uuid;
    this.lastExecutionStatus = newPathInputParameters.lastExecutionStatus;
    this.variablesCouldNotBeIsolated = newPathInputParameters.variablesCouldNotBeIsolated;
    this.disabledReason = newPathInputParameters.disabledReason;
    this.prover = newPathInputParameters.prover;
    this.usedLLM = newPathInputParameters.usedLLM;
    return this;
  }

  public PathInputParameters truncate() {
    // Returns a new path with the same identity, an empty list and truncated set to true, so the
    // constructor check passes; this path is left unchanged.
    return new PathInputParameters(
        pathId,
        this.pathIdForUser,
        testPathName,
        this.nameDefinedByUser,
        this.constructorSignature,
        this.priorityDefinedByUser,
        this.modelFingerprint,
        this.copiedFromPath,
        this.problemWasSolvedByProver,
        this.filledByUser,
        this.catchBlockExercised,
        new ArrayList<>(),
        this.priority,
        true,
        this.disabled,
        this.deleted,
        this.ignoredBySystem,
        this.isDisabledStatusUpdatedByUser,
        this.uuid,
        this.lastExecutionStatus,
        this.variablesCouldNotBeIsolated,
        this.disabledReason,
        this.prover,
        this.usedLLM

    );
  }

  // In-place form of truncate; the flag is set here directly, so the non-empty rule of
  // setInputParameters is not involved.
  public void markAsTruncated() {
    this.inputParameters = new ArrayList<>();
    this.truncated = true;
  }

  public PathInputParameters merge(
      PathInputParameters newPathInputParameters
  ) {
    // A truncated path has no parameters to keep, so the new path is returned as it is; in both
    // branches the result is the argument, not this path.
    if (isTruncated()) {
      return newPathInputParameters;
    }
    return mergePath(newPathInputParameters);
  }

  /**
   * Merge the new input parameters with the current ones, updating the values of parameters
   * present in both.
   *
   * @param newPathInputParameters - input parameters coming from the actual test to-be-generated.
   * @return the new input parameters.
   */

  private PathInputParameters mergePath(
      PathInputParameters newPathInputParameters
  ) {
    // Works on a copy, so this path's list is not changed. Current parameters that no new one
    // matches are kept in the result.
    var currentParameters = new ArrayList<>(inputParameters);
    newPathInputParameters.getInputParameters().forEach(
        newParameter -> {
          // Two parameters are the same when type, name and exercised method are all equal, each
          // compared with Objects.equals so nulls match nulls.
          var sameParameterInCurrentList =
              currentParameters.stream()
                  .filter(
                      currentParameter -> currentParameter.getType() == newParameter.getType()
                          && Objects.equals(
                          currentParameter.getName(),
                          newParameter.getName()
                      )
                          && Objects.equals(
                          currentParameter.getMethodExercised(),
                          newParameter.getMethodExercised()
                      )
                  )
                  .findFirst()
                  .orElse(null);
          // New parameters with no counterpart are appended after the current ones.
          if (sameParameterInCurrentList == null) {
            currentParameters.add(newParameter);
          } else {
            // The copy, not the current parameter, is changed, and it replaces the current one at
            // the same position in the working list.
            var newSameParameterInCurrentList = sameParameterInCurrentList.copy();
            currentParameters.set(currentParameters.indexOf(sameParameterInCurrentList),
                newSameParameterInCurrentList);
            // In this case we need to update the value and method exercised
            newSameParameterInCurrentList.setValue(newParameter.getValue());
            // The exercised method is non-null here, and since the match required equal methods
            // the new parameter's method is non-null too.
            if (newSameParameterInCurrentList.getMethodExercised() != null) {
              newSameParameterInCurrentList.getMethodExercised()
                  .setReturnValue(newParameter.getValue());
              // Each argument of the current method is looked up by equals in the new method's
              // argument list and takes its value; an argument missing there makes indexOf return
              // -1, and get then throws IndexOutOfBoundsException.
              newSameParameterInCurrentList.getMethodExercised().getParameters().forEach(
                  oldParameter -> {
                    int index = newParameter.getMethodExercised().getParameters()
                        .indexOf(oldParameter);
                    oldParameter.setValue(
                        newParameter.getMethodExercised().getParameters()
                            .get(index)
                            .getValue()
                    );
                  }
              );
            }
          }
        }
    );

    // setInputParameters applies the non-empty rule to the merged list and stores a copy of it in
    // the new path.
    newPathInputParameters.setInputParameters(currentParameters);
    return newPathInputParameters;


  }

  /**
   * Fills the constructor parameters with suggested values.
   */

  public PathInputParameters fillConstructorWithSuggestedValues(ClassLoader classLoader) {
    // A fresh map for this call only, shared by all constructor parameters, so their fills see
    // each other's entries; the method returns this for chaining.
    HashMap valueUuidCounterFake = new HashMap<>();
    inputParameters.stream()
        .filter(TestInputsExtractorUtil::isInputParameterConstructorType)
        .forEach(
            param -> param.fillWithSuggestedValues(
                classLoader,
                valueUuidCounterFake
            )
        );
    return this;
  }

  /**
   * Fills all parameters with suggested values and, when the prover solved a path through a catch
   * block, stubs a call inside the try block to throw the caught exception.
   */

  PathInputParameters fillWithSuggestedValues(ClassLoader classLoader) {
    // Package-private. Parameters are filled first, because the removal and the choice of a stub
    // target below look at the filled values.
    var typeUtil = new TypeUtil(classLoader);
    // The same map goes to every parameter fill and later to SuggestedValueFiller, so all of them
    // share its state within this call.
    HashMap valueUuidCounterFake = new HashMap<>();
    inputParameters.forEach(
        param -> param.fillWithSuggestedValues(
            classLoader,
            valueUuidCounterFake
        )
    );

    // The stubbing step runs only when a catch block was exercised and the prover solved the path;
    // otherwise the method only fills.
    if (this.catchBlockExercised != null && this.problemWasSolvedByProver) {

      // Calls whose filled value has type NULL are removed, so they cannot become the call that
      // throws.
      inputParameters.removeIf(param ->
          param.getMethodExercised() != null
              && param.getValue() != null
              && param.getValue().getIxnevioType() == IxnevioType.NULL
      );

      // True when at least one exercised method declares one of the caught exception names; this
      // decides which of the two searches below is used.
      boolean foundMethodThatThrowsExceptions = inputParameters.stream()
          .anyMatch(
              paramFiltered -> {
                if (paramFiltered.getMethodExercised() != null
                    && paramFiltered.getMethodExercised().getThrowsExceptions() != null) {
                  return throwExpectedExceptions(paramFiltered);
                }
                return false;
              }
          );
      // Default exception to throw is the first caught type; the catch list must not be empty, or
      // get(0) throws.
      var catchExceptionFQN = catchBlockExercised.getCatchExceptions().get(0);

      InputParameter inputParameterCanThrowExceptions;

      if (foundMethodThatThrowsExceptions) {
        // Takes the first call inside the exercised try block that declares one of the caught
        // exceptions and whose value is not a new instance created by the target code. The call
        // found above may lie outside this try block, so the result can still be null.
        inputParameterCanThrowExceptions = inputParameters.stream()
            .filter(parameterFiltered ->
                parameterFiltered.getMethodExercised() != null
                    && parameterFiltered.getIdsTryCatchBlockSurrounding() != null
                    && parameterFiltered.getIdsTryCatchBlockSurrounding()
                    .contains(catchBlockExercised.getIdWithIdExternalInstruction())
                    && parameterFiltered.getMethodExercised().getThrowsExceptions() != null
                    && !parameterFiltered.getMethodExercised().getThrowsExceptions().isEmpty()
                    && isValueNotNewInstanceContentCreatedByTargetCode(parameterFiltered)
                    && throwExpectedExceptions(parameterFiltered)
            )
            .findFirst()
            .orElse(null);
      } else {
        // No exercised method declares a caught exception, so the last call inside the try block
        // is taken, or null when the block holds none.
        inputParameterCanThrowExceptions = inputParameters.stream()
            .filter(parameterFiltered ->
                parameterFiltered.getMethodExercised() != null
                    && parameterFiltered.getIdsTryCatchBlockSurrounding() != null
                    && parameterFiltered.getIdsTryCatchBlockSurrounding()
                    .contains(catchBlockExercised.getIdWithIdExternalInstruction())
                    && isValueNotNewInstanceContentCreatedByTargetCode(parameterFiltered)
            )
            .reduce((first, second) -> second)  // get the last element in case we desire
            // to stub the last method call in a Try-catch.
            .orElse(null);

        if (inputParameterCanThrowExceptions != null) {
          // When every caught type is checked, the chosen method declares none of them; only a
          // catch of java.lang.Exception is kept, with RuntimeException thrown instead, since that
          // catch also receives it. For example, a catch list of only java.io.IOException leaves
          // no target.
          if (catchBlockExercised.getCatchExceptions().stream()
              .allMatch(typeUtil::isCheckedException)) {
            //if all exceptions are checked we should check what exception are being stubbed to see which one we can stub seequally
            //for example it does not make sense to stub a JsonMappingException when we get a ConstructException from the catch
            if (catchBlockExercised.getCatchExceptions().stream().anyMatch(
                catchBlockExercisedException -> Exception.class.getName()
                    .equals(catchBlockExercisedException)
            )) {
              //This is supposed to cover all exceptions, so we give the Common Runtime Exception (Is the most similar).
              catchExceptionFQN = RuntimeException.class.getName();
            } else {
              inputParameterCanThrowExceptions = null; //we do not find a common type of exception
            }
          }
        }
      }
      // The chosen parameter is stubbed to throw catchExceptionFQN with the shared map, and then
      // its value is turned into a mock if it is an object.
      if (inputParameterCanThrowExceptions != null) {
        var suggestedValueFiller =
            new SuggestedValueFiller(
                classLoader,
                valueUuidCounterFake,
                filledByUser
            );
        suggestedValueFiller.fillWithException(
            inputParameterCanThrowExceptions,
            catchExceptionFQN
        );
        // There is a case that recall to the constructor is create with ThrowException that can be suggested
        // so if the mock ius an object that was suggested, we should suggest this object in the construct.
        handleExceptionCaseForObject(inputParameterCanThrowExceptions.getValue(), inputParameters);
      } else {
        // No call could be stubbed, so the path is no longer marked as solved by the prover.
        this.problemWasSolvedByProver = false;
      }
    }

    return this;
  }

  // True when the value is null or its content is not a NewInstanceContent created by the target
  // code; such values are never chosen as the call to stub.
  private static boolean isValueNotNewInstanceContentCreatedByTargetCode(InputParameter param) {
    final var content = param.getValue();
    return !(
        content != null
            &&
            content.getContent() instanceof NewInstanceContent newInstanceContent
            && newInstanceContent.isCreatedByTargetCode()
    );
  }

  // Plain name matching: true when any caught name occurs in the method's throws list. A catch of
  // java.io.IOException and a throws list with only java.io.FileNotFoundException gives false,
  // because subtypes are not considered. Callers make sure the throws list is not null.
  private boolean throwExpectedExceptions(InputParameter paramFiltered) {
    var throwsExceptions = paramFiltered
        .getMethodExercised().getThrowsExceptions();
    return catchBlockExercised.getCatchExceptions().stream()
        .anyMatch(throwsExceptions::contains);
  }

  private void handleExceptionCaseForObject(Value value, List<InputParameter> inputParameters) {
    // Only OBJECT values are turned into mocks here; a value of any other type is left unchanged.
    if (value != null && value.getIxnevioType() == IxnevioType.OBJECT) {
      value.setContent(null); //we cannot stub an object specially a real one, so we change to a mock
      value.setIxnevioType(IxnevioType.MOCK);
      // Every value in all parameters that shares the uuid is changed the same way, so each
      // reference to that object becomes the same mock. Without a uuid only the value itself
      // changes.
      if (value.getUuid() != null) {
        inputParameters.stream()
            .map(InputParameter::getAllValues)
            .flatMap(Collection::stream)
            .forEach( //any reference that this parameter has should also change to mock
                otherValue -> {
                  if (value.getUuid().equals(otherValue.getUuid())) {
                    otherValue.setContent(null);
                    otherValue.setIxnevioType(IxnevioType.MOCK);
                  }
                }
            );
      }
    }
  }

  @JsonIgnore
  public Map<String, List<Value>> getMapAllValues() {
    // A new map on each call, built from all values of the valid parameters; how values are
    // grouped is left to Path.addValueToMap.
    Map<String, List<Value>> map = new HashMap<>();
    getValidInputParameters().forEach(
        inputParameter -> inputParameter.getAllValues()
            .forEach(
                value -> Path.addValueToMap(
                    map,
                    value
                )
            )
    );
    return map;
  }

  @JsonIgnore
  public Ready ready() {
    //Some static (ex. constructor) have not value<void> and if that is the case we do not know what to stub
    // in this case it is not ready
    var ready = !isTruncated() &&
        (getInputParametersIgnoringIrrelevantLocalVariables().stream()
            .noneMatch(
                param -> param.hasUnknownValue() || param.hasAnyUnfilledValue()
            )
        );
    // The reasons list is always empty here; only the flag carries the result.
    return new Ready(
        ready,
        new ArrayList<>()// unfilledReason
    );
  }

  // True when at least one relevant parameter has no unfilled value, and false for an empty list;
  // the boxed result is never null.
  public Boolean hasFilledParameters() {
    return getInputParametersIgnoringIrrelevantLocalVariables().stream()
        .anyMatch(param -> !param.hasAnyUnfilledValue());
  }

  @Override
  public String toString() {
    // Prints only the id, the name, the copy source, the catch block and the parameters.
    return "PathInputParameters{" +
        "id='" + pathId + '\'' +
        ", name='" + testPathName + '\'' +
        ", copiedFromPath='" + copiedFromPath + '\'' +
        ", catchBlockExercised='" + catchBlockExercised + '\'' +
        ", inputParameters=" + inputParameters +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof PathInputParameters that)) {
      return false;
    }

    // Compares a subset of the fields: pathIdForUser, modelFingerprint, uuid, the two "defined by
    // user" flags and the disabled, deleted and ignored flags are left out, so paths that differ
    // only in those are equal.
    return new EqualsBuilder()
        .append(pathId, that.pathId)
        .append(testPathName, that.testPathName)
        .append(constructorSignature, that.constructorSignature)
        .append(copiedFromPath, that.copiedFromPath)
        .append(problemWasSolvedByProver, that.problemWasSolvedByProver)
        .append(filledByUser, that.filledByUser)
        .append(catchBlockExercised, that.catchBlockExercised)
        .append(inputParameters, that.inputParameters)
        .append(priority, that.priority)
        .append(truncated, that.truncated)
        .append(lastExecutionStatus, that.lastExecutionStatus)
        .append(variablesCouldNotBeIsolated, that.variablesCouldNotBeIsolated)
        .append(disabledReason, that.disabledReason)
        .append(prover, that.prover)
        .append(usedLLM, that.usedLLM)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals so equal paths hash alike; most of them are mutable, so
    // changing a path while it sits in a hash-based collection leaves it under a stale hash.
    return new HashCodeBuilder(17, 37)
        .append(pathId)
        .append(testPathName)
        .append(constructorSignature)
        .append(copiedFromPath)
        .append(problemWasSolvedByProver)
        .append(filledByUser)
        .append(catchBlockExercised)
        .append(inputParameters)
        .append(priority)
        .append(truncated)
        .append(lastExecutionStatus)
        .append(variablesCouldNotBeIsolated)
        .append(disabledReason)
        .append(prover)
        .append(usedLLM)
        .toHashCode();
  }

  public String getPathId() {
    return pathId;
  }

  public String getPathIdForUser() {
    return pathIdForUser;
  }

  public HashContent getModelFingerprint() {
    return modelFingerprint;
  }

  public String getTestPathName() {
    return testPathName;
  }

  public String getConstructorSignature() {
    return constructorSignature;
  }

  public boolean isPriorityDefinedByUser() {
    return priorityDefinedByUser;
  }

  public boolean isNameDefinedByUser() {
    return nameDefinedByUser;
  }

  public String getCopiedFromPath() {
    return copiedFromPath;
  }

  public TryCatchBlock getCatchBlockExercised() {
    return catchBlockExercised;
  }

  // Returns the live list, so changes made by callers go straight into this path and skip the
  // non-empty check.
  public List<InputParameter> getInputParameters() {
    return inputParameters;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public String getVariablesCouldNotBeIsolated() {
    return variablesCouldNotBeIsolated;
  }

  public boolean isProblemWasSolvedByProver() {
    return problemWasSolvedByProver;
  }

  public Prover getProver() {
    return prover;
  }

  public boolean isUsedLLM() {
    return usedLLM;
  }

  public boolean isFilledByUser() {
    return filledByUser;
  }

  public Priority getPriority() {
    return priority;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public boolean isDisabledStatusUpdatedByUser() {
    return isDisabledStatusUpdatedByUser;
  }

  public String getDisabledReason() {
    return disabledReason;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isIgnoredBySystem() {
    return ignoredBySystem;
  }

  public TestFinalStatus getLastExecutionStatus() {
    return lastExecutionStatus;
  }

  public String getUuid() {
    // Non-null unless setUuid has stored null, because only the constructor supplies a fallback.
    return uuid;
  }

  // Changes the name in place; it does not mark the name as defined by the user, which
  // setNameDefinedByUser does separately.
  public void setTestPathName(String testPathName) {
    this.testPathName = testPathName;
  }

  public void setConstructorSignature(String constructorSignature) {
    this.constructorSignature = constructorSignature;
  }

  public void setPriorityDefinedByUser(
      boolean priorityDefinedByUser) {
    this.priorityDefinedByUser = priorityDefinedByUser;
  }

  public void setNameDefinedByUser(boolean nameDefinedByUser) {
    this.nameDefinedByUser = nameDefinedByUser;
  }

  public void setProblemWasSolvedByProver(boolean problemWasSolvedByProver) {
    this.problemWasSolvedByProver = problemWasSolvedByProver;
  }

  public void setProver(Prover prover) {
    this.prover = prover;
  }

  public void setUsedLLM(boolean usedLLM) {
    this.usedLLM = usedLLM;
  }

  public void setFilledByUser(boolean filledByUser) {
    this.filledByUser = filledByUser;
  }

  public void setPriority(Priority priority) {
    this.priority = priority;
  }

  // Sets the flag only; the reason and the "updated by user" flag have their own setters and are
  // not changed here.
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public void setDisabledStatusUpdatedByUser(boolean isDisabledStatusUpdatedByUser) {
    this.isDisabledStatusUpdatedByUser = isDisabledStatusUpdatedByUser;
  }

  public void setDisabledReason(String disabledReason) {
    this.disabledReason = disabledReason;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public void setIgnoredBySystem(boolean ignoredBySystem) {
    this.ignoredBySystem = ignoredBySystem;
  }

  public void setLastExecutionStatus(TestFinalStatus lastExecutionStatus) {
    this.lastExecutionStatus = lastExecutionStatus;
  }

  public void setUuid(String uuid) {
    // Stores the value as given, null included, unlike the constructor, which replaces a null uuid
    // with a random one.
    this.uuid = uuid;
  }
}
