/*
 * Holds the generated inputs for one test path: the list of input parameters plus constructor
 * details, solver status, and disabled or failure state, serialized to and from JSON with Jackson.
 * On reading, the JSON creator rebuilds each parameter's values from a flat `allValues` list keyed
 * by uuid; on writing, `getAllValues` produces that list with duplicates removed.
 * `fillWithSuggestedValues` is the main pipeline. It fills every parameter from one shared
 * uuid-to-object map, may force an exception onto a dependency so a targeted catch block runs,
 * then prunes, retypes and sorts the parameters. `merge` overlays the values of another path onto
 * this path's parameters, and the constructors renumber parameter indexes from 1.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.TestInputsExtractorUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.SuggestedValueFiller;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.DisabledStatusUpdatedBy;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.Prover;
import ai.ixnevio.core.parser.model.TryCatchBlock;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.FIELD;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.FIELD_ACCESS;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.LOCAL_VARIABLE;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.RESULT;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.STATIC;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.STATIC_FACTORY_METHOD;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.INPUT_STREAM;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.REAL;
import static ai.ixnevio.core.parser.model.DisabledStatusUpdatedBy.SYSTEM;
import static ai.ixnevio.core.parser.model.DisabledStatusUpdatedBy.USER;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toMap;

/**
 * Fixes the JSON field order so `allValues`, the flat value list that the JSON creator reads back,
 * comes after everything else.
 */
@JsonPropertyOrder(
        value = {
                "testPathName",
                "constructorSignature",
                "copiedFromPath",
                "constructorExceptions",
                "problemWasSolvedByProver",
                "inputParameters",
                "disabled",
                "failureReason",
                "disabledStatusUpdatedBy",
                "allValues"})
@Data
public class PathInputParameters {
    private String testPathName;
    private String constructorSignature;
    @JsonInclude(NON_EMPTY)
    private List<String> constructorExceptions;
    // Final and never passed by the JSON creator, so a deserialized path has no catch block and
    // skips the exception-forcing branch of `fillWithSuggestedValues`; being final, Lombok
    // generates no setter for it.
    final private TryCatchBlock catchBlockExercised;
    // Always a private mutable copy, never null after construction; an empty list is what
    // `isTruncated` reports.
    private List<InputParameter> inputParameters;
    // The 8-argument constructor derives it as `failureReason == null`, and `markPathFailure`
    // clears it; the exception-forcing branch runs only while it is true.
    private boolean problemWasSolvedByProver;
    @JsonIgnore
    private Prover prover;
    @JsonIgnore
    private LLMResultInfo llmResultInfo;
    // Set by `fillWithSuggestedValues` to the value that `SuggestedValueFiller` turned into the
    // thrown exception; it is carried over by both copy methods.
    @JsonIgnore
    private Value valueChangedToException;
    private PathFailureReason failureReason;
    private boolean disabled;
    private DisabledStatusUpdatedBy disabledStatusUpdatedBy;

    // Falls back to `testPathName` when the constructor receives null.
    @JsonIgnore
    private String userGeneratedTestPathName;
    // No setter is generated, so it changes only through a constructor or
    // `copy(PathInputParameters)`.
    @JsonInclude(NON_EMPTY)
    @Setter(AccessLevel.NONE)
    private Set<String> mockedStaticClassesWithCallRealMethods;
    @JsonInclude(NON_EMPTY)
    private List<BranchExpression> branches;

    // Takes the path name from the JSON key `name`, passes a null catch block, and reuses the name
    // as the user-generated name. `allValues` is checked only after `this(...)` runs, because Java
    // requires the delegating call to come first.
    @JsonCreator
    private PathInputParameters(@JsonProperty("name") String testPathName,
                                @JsonProperty("constructorSignature") String constructorSignature,
                                @JsonProperty("constructorExceptions") List<String> constructorExceptions,
                                @JsonProperty("problemWasSolvedByProver") boolean problemWasSolvedByProver,
                                @JsonProperty("inputParameters") List<InputParameter> inputParameters,
                                @JsonProperty("disabled") boolean disabled,
                                @JsonProperty("disabledStatusUpdatedBy") DisabledStatusUpdatedBy disabledStatusUpdatedBy,
                                @JsonProperty("failureReason") PathFailureReason failureReason,
                                @JsonProperty("allValues") List<Value> allValues,
                                @JsonProperty("branches") List<BranchExpression> branches,
                                @JsonProperty("mockedStaticClassesWithCallRealMethods") Set<String> mockedStaticClassesWithCallRealMethods) {
        this(testPathName, constructorSignature, constructorExceptions, problemWasSolvedByProver, null, inputParameters, disabled, disabledStatusUpdatedBy, testPathName, failureReason, branches, mockedStaticClassesWithCallRealMethods);
        // Without the list, no parameter could resolve its uuid references, so a missing
        // `allValues` rejects the whole JSON document.
        if (allValues == null) {
            throw new IllegalArgumentException("A path should have a list of values");
        }
        // Runs after the main constructor has copied and numbered the parameters, so values load
        // into this object's own list.
        adjustInputParametersLoadingValues(this.inputParameters, allValues);
    }

    // Main constructor that every other constructor and `copy()` delegate to; it copies the list,
    // defaults the user-generated name, and numbers the parameters.
    public PathInputParameters(String testPathName,
                               String constructorSignature,
                               List<String> constructorExceptions,
                               boolean problemWasSolvedByProver,
                               TryCatchBlock catchBlockExercised,
                               List<InputParameter> inputParameters,
                               boolean disabled,
                               DisabledStatusUpdatedBy disabledStatusUpdatedBy,
                               String userGeneratedTestPathName,
                               PathFailureReason failureReason,
                               List<BranchExpression> branches,
                               Set<String> mockedStaticClassesWithCallRealMethods) {
        this.testPathName = testPathName;
        this.constructorSignature = constructorSignature;
        this.constructorExceptions = constructorExceptions;
        this.problemWasSolvedByProver = problemWasSolvedByProver;
        this.catchBlockExercised = catchBlockExercised;
        // The copy keeps later `removeIf` and `sort` calls from changing the caller's list, and
        // null becomes an empty list.
        this.inputParameters = inputParameters == null ? new ArrayList<>() : new ArrayList<>(inputParameters);
        this.disabled = disabled;
        this.disabledStatusUpdatedBy = disabledStatusUpdatedBy;
        // For example, `("pathA", null)` yields a user-generated name of `"pathA"`.
        this.userGeneratedTestPathName = userGeneratedTestPathName != null ? userGeneratedTestPathName : testPathName;
        this.failureReason = failureReason;
        this.branches = branches;
        this.mockedStaticClassesWithCallRealMethods = mockedStaticClassesWithCallRealMethods;
        // Indexes are 1-based in list order: three parameters get 1, 2 and 3. The 8-argument
        // constructor sorts only after this loop, so its indexes reflect input order rather than
        // sorted order.
        for (int i=0;i<this.inputParameters.size();i++) {
            InputParameter inputParameter = this.inputParameters.get(i);
            inputParameter.setIndex(i+1);
        }
    }

    // Convenience constructor. The solver flag is true exactly when no failure reason is given,
    // and there is neither a catch block nor an updater of the disabled status. Unlike the main
    // constructor, it sorts the parameters at the end.
    public PathInputParameters(String testPathName,
                               String constructorSignature,
                               List<String> constructorExceptions,
                               List<InputParameter> inputParameters,
                               boolean disabled,
                               PathFailureReason failureReason,
                               List<BranchExpression> branches,
                               Set<String> mockedStaticClassesWithCallRealMethods) {
        this(testPathName,
                constructorSignature,
                constructorExceptions,
                failureReason == null,
                null,
                inputParameters,
                disabled,
                null,
                testPathName,
                failureReason,
                branches,
                mockedStaticClassesWithCallRealMethods);
        this.sortInputParameters();
    }

    // Builds one uuid lookup over all values and hands it to every parameter, so parameters that
    // reference the same uuid resolve against the same lookup.
    void adjustInputParametersLoadingValues(List<InputParameter> inputParameters, List<Value> allValues) {
        final MapUuidValue mapUuidValue = new MapUuidValue(allValues);
        inputParameters.forEach(inputParameter -> inputParameter.loadValues(mapUuidValue));
    }

    // Copies the list and maps null to empty, like the constructor, but does not renumber indexes.
    public void setInputParameters(List<InputParameter> inputParameters) {
        this.inputParameters = inputParameters == null ? new ArrayList<>() : new ArrayList<>(inputParameters);
    }

    /**
     * @return a new list holding the current input parameters
     */
    @JsonIgnore
    public List<InputParameter> getInputParametersAsNewList() {
        return new ArrayList<>(inputParameters);
    }

    // Returns the live internal list with no filtering, so callers that modify it change this
    // path; every `find*` method reads through it.
    @JsonIgnore
    public List<InputParameter> getValidInputParameters() {
        return inputParameters;
    }

    // Flattens each parameter's serializable values, drops nulls, and keeps the first value seen
    // for each uuid, in encounter order thanks to `LinkedHashMap`. For example, values with uuids
    // a, b, a give [a (first), b].
    public List<Value> getAllValues() {
        return new ArrayList<>(inputParameters.stream().map(InputParameter::getAllValuesToSerialize)
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .collect(toMap(Value::getUuid, identity(), (a, b) -> a, LinkedHashMap::new))
            .values());
    }

    // A null uuid, or a parameter without a value, never matches, so the result is then an empty
    // list.
    public List<InputParameter> findParameterByTypeAndUuid(InputParameterType type, String uuid) {
        return getValidInputParameters().stream().filter(i -> type == i.getType() && uuid != null && i.getValue() != null && uuid.equals(i.getValue().getUuid())).toList();
    }

    // `name` must not be null, because `name.equals` is called on it.
    public List<InputParameter> findParameterByTypeAndName(InputParameterType type, String name) {
        return getValidInputParameters().stream().filter(i -> type == i.getType() && name.equals(i.getName())).toList();
    }

    // Returns the first parameter that `TestInputsExtractorUtil` classes as a constructor type,
    // which can include `STATIC_FACTORY_METHOD` (see `targetConstructorIsStatic`), or null.
    public InputParameter findConstructorParameter() {
        return getValidInputParameters().stream()
            .filter(TestInputsExtractorUtil::isInputParameterConstructorType)
            .findFirst()
            .orElse(null);
    }

    // With no constructor-type parameter there is no instance to build, so the target method is
    // treated as static.
    public boolean targetMethodIsStatic() {
        return findConstructorParameter() == null;
    }

    public boolean targetConstructorIsStatic() {
        final InputParameter constructorParameter = findConstructorParameter();
        // True only when the constructor-type parameter found is a static factory method; it is
        // false when none exists.
        return constructorParameter != null && constructorParameter.getType() == STATIC_FACTORY_METHOD;
    }

    // Returns the first `RESULT` parameter, or null if there is none.
    public InputParameter findResultParameter() {
        return getValidInputParameters().stream()
            .filter(i -> i.getType() == RESULT)
            .findFirst()
            .orElse(null);
    }

    public InputParameter findResultParameterException() {
        InputParameter result = findResultParameter();
        // The result's value is dereferenced without a null check, so a `RESULT` parameter is
        // expected to carry a value.
        if (result != null && result.getValue().getIxnevioType() == IxnevioType.EXCEPTION) {
            return result;
        }
        return null;
    }

    /**
     * Method to find all exceptions thrown by the exercised methods of non-static input parameters
     */
    public List<String> findThrownExceptions() {
        // Skips `STATIC` parameters and methods whose throws list is null, and removes duplicate
        // exception names while keeping first-seen order in a mutable list.
        return getValidInputParameters().stream()
            .filter(it -> it.getMethodExercised() != null)
            .filter(it -> it.getType() != STATIC)
            .map(it -> it.getMethodExercised().getThrowsExceptions())
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .distinct()
            .collect(Collectors.toCollection(ArrayList::new));
    }

    public List<InputParameter> findStaticNotReal() {
        // Complement of `findStaticAndReal`: together the two split the `STATIC` parameters by
        // whether the value type is `REAL`. Each value must be non-null.
        return findByType(STATIC).stream().filter(p -> p.getValue().getIxnevioType() != IxnevioType.REAL).toList();
    }

    public List<InputParameter> findStaticAndReal() {
        return findByType(STATIC).stream().filter(p -> p.getValue().getIxnevioType() == IxnevioType.REAL).toList();
    }

    // Returns an unmodifiable list from `toList()`, in the current order of the parameters.
    public List<InputParameter> findByType(InputParameterType type) {
        return getValidInputParameters().stream().filter(i -> i.getType() == type).toList();
    }


    public boolean hasStaticParameters() {
        return !findByType(STATIC).isEmpty();
    }

    // Copies each parameter through `InputParameter::copy`. Other references, such as the
    // exceptions list, branches and the mocked-classes set, are shared with this object. The main
    // constructor renumbers the copies, and the `@JsonIgnore` fields are set afterwards because
    // that constructor does not take them.
    public PathInputParameters copy() {
        final PathInputParameters pathInputParameters = new PathInputParameters(
                testPathName, constructorSignature, constructorExceptions, problemWasSolvedByProver, catchBlockExercised, inputParameters.stream().map(InputParameter::copy).toList(), disabled, disabledStatusUpdatedBy, userGeneratedTestPathName, failureReason, branches, mockedStaticClassesWithCallRealMethods);
        pathInputParameters.setLlmResultInfo(llmResultInfo);
        pathInputParameters.setProver(prover);
        pathInputParameters.setValueChangedToException(valueChangedToException);
        return pathInputParameters;
    }

    // Overwrites this object with `pathInputParameters` field by field and returns this. The
    // parameter list itself is shared, not copied, so later edits show in both objects. The final
    // `catchBlockExercised` keeps its own value.
    public PathInputParameters copy(PathInputParameters pathInputParameters) {
        this.testPathName = pathInputParameters.testPathName;
        this.constructorSignature = pathInputParameters.constructorSignature;
        this.constructorExceptions = pathInputParameters.constructorExceptions;
        this.problemWasSolvedByProver = pathInputParameters.problemWasSolvedByProver;
        this.inputParameters = pathInputParameters.inputParameters;
        this.disabled = pathInputParameters.disabled;
        this.disabledStatusUpdatedBy = pathInputParameters.disabledStatusUpdatedBy;
        this.userGeneratedTestPathName = pathInputParameters.userGeneratedTestPathName;
        this.llmResultInfo = pathInputParameters.llmResultInfo;
        this.prover = pathInputParameters.prover;
        this.valueChangedToException = pathInputParameters.valueChangedToException;
        this.failureReason = pathInputParameters.failureReason;
        this.branches = pathInputParameters.branches;
        this.mockedStaticClassesWithCallRealMethods = pathInputParameters.mockedStaticClassesWithCallRealMethods;
        return this;
    }

    @JsonIgnore
    public boolean isTruncated() {
        // An empty parameter list counts as truncated, which makes `merge` take the other path
        // wholesale and makes `ready` false.
        return this.inputParameters.isEmpty();
    }

    @JsonIgnore
    public boolean isDisabledStatusUpdatedByUser() {
        return USER == this.disabledStatusUpdatedBy;
    }

    @JsonIgnore
    public boolean isDisabledStatusUpdatedBySystem() {
        return SYSTEM == this.disabledStatusUpdatedBy;
    }

    // Returns `otherPath` in both branches. When this path is truncated, `otherPath` comes back
    // untouched; otherwise it comes back carrying the merged parameter list.
    public PathInputParameters merge(PathInputParameters otherPath) {
        if (this.isTruncated()) {
            return otherPath;
        } else {
            return this.mergePath(otherPath);
        }
    }

    // Starts from this path's parameters. Each parameter of `otherPath` either replaces the
    // matching one with an updated copy or is appended. This path's unmatched parameters survive,
    // and the result is stored on `otherPath`.
    private PathInputParameters mergePath(PathInputParameters otherPath) {
        final List<InputParameter> currentInputParameters = new ArrayList<>(this.inputParameters);
        otherPath.getInputParameters().forEach(inputParameter -> {
            // Two parameters match when type, name and exercised method are all equal; only the
            // first match is used.
            final InputParameter referenceInputParameter = currentInputParameters.stream().filter(parameter -> parameter.getType() == inputParameter.getType()
                        && Objects.equals(parameter.getName(), inputParameter.getName())
                        && Objects.equals(parameter.getMethodExercised(), inputParameter.getMethodExercised())
                ).findFirst().orElse(null);

            if (referenceInputParameter == null) {
                currentInputParameters.add(inputParameter);
            } else {
                // The slot is replaced by a copy and the copy is updated, so the reference
                // parameter object held by this path is not the one receiving the new value.
                final InputParameter newInputParameter = referenceInputParameter.copy();
                currentInputParameters.set(currentInputParameters.indexOf(referenceInputParameter), newInputParameter);
                newInputParameter.setValue(inputParameter.getValue());
                if (newInputParameter.getMethodExercised() != null) {
                    // The exercised method's return value is kept in step with the parameter's own
                    // value.
                    newInputParameter.getMethodExercised().setReturnValue(inputParameter.getValue());
                    newInputParameter.getMethodExercised().getParameters().forEach(parameter -> {
                        // Matches each method parameter by `indexOf` (equality) in the other
                        // method's parameter list and copies the value at that position. A
                        // parameter missing there gives -1, and `get(-1)` then throws.
                        final int position = inputParameter.getMethodExercised().getParameters().indexOf(parameter);
                        parameter.setValue(inputParameter.getMethodExercised().getParameters().get(position).getValue());
                    });
                }
            }
        });
        // The setter copies the list but does not renumber, so merged indexes stay as they were.
        otherPath.setInputParameters(currentInputParameters);
        return otherPath;
    }

    // Fills only constructor-type parameters, using a fresh map that is dropped afterwards, and
    // returns this for chaining.
    public PathInputParameters fillConstructorWithSuggestedValues() {
        Map<String, Object> mapUuidObject = new HashMap<>();
        inputParameters.stream()
            .filter(TestInputsExtractorUtil::isInputParameterConstructorType)
            .forEach(ip -> ip.fillWithSuggestedValues(mapUuidObject));
        return this;
    }

    PathInputParameters fillWithSuggestedValues() {
        // One map is passed to every parameter and later to `SuggestedValueFiller`, so the
        // exception filling sees the objects created here.
        final Map<String, Object> mapUuidObject = new HashMap<>();
        inputParameters.forEach(ip -> ip.fillWithSuggestedValues(mapUuidObject));

        // Forcing an exception only applies when a catch block is targeted and the solver
        // succeeded; otherwise only the pruning steps run.
        if (catchBlockExercised != null && problemWasSolvedByProver) {
            // Drops dependency calls whose value is of type `NULL`, so they cannot be chosen below
            // as the call that throws.
            inputParameters.removeIf(inputParameter ->
                    inputParameter.getMethodExercised() != null &&
                            inputParameter.getValue() != null &&
                            inputParameter.getValue().getIxnevioType() == IxnevioType.NULL
            );

            // True when some exercised method declares at least one of the exception types the
            // catch block handles.
            final boolean containsExpectedException = inputParameters.stream().anyMatch(ip -> {
                if (ip.getMethodExercised() != null && ip.getMethodExercised().getThrowsExceptions() != null) {
                    return throwExpectedExceptions(ip);
                }
                return false;
            });
            // The default exception is the catch block's first type; the list must be non-empty,
            // or `get(0)` throws.
            String exceptionToThrow = catchBlockExercised.getCatchExceptions().get(0);
            InputParameter lastInputParameterInCatchBlockExercised;
            // A declared matching throw picks the first candidate inside this catch block's try.
            // Otherwise the last candidate is taken (`reduce` keeps the second element), and its
            // exception may then be replaced or the choice dropped.
            if (containsExpectedException) {
                lastInputParameterInCatchBlockExercised = inputParameters.stream().filter(inputParameter ->
                                inputParameter.getMethodExercised() != null &&
                                        inputParameter.getIdsTryCatchBlockSurrounding() != null &&
                                        inputParameter.getIdsTryCatchBlockSurrounding().contains(catchBlockExercised.getIdWithIdExternalInstruction()) &&
                                        inputParameter.getMethodExercised().getThrowsExceptions() != null &&
                                        !inputParameter.getMethodExercised().getThrowsExceptions().isEmpty() &&
                                        isValueNotNewInstanceContentCreatedByTargetCode(inputParameter) &&
                                        throwExpectedExceptions(inputParameter)
                        ).findFirst()
                        .orElse(null);
            } else {
                lastInputParameterInCatchBlockExercised = inputParameters.stream().filter(inputParameter ->
                                inputParameter.getMethodExercised() != null &&
                                        inputParameter.getIdsTryCatchBlockSurrounding() != null &&
                                        inputParameter.getIdsTryCatchBlockSurrounding().contains(catchBlockExercised.getIdWithIdExternalInstruction()) &&
                                        isValueNotNewInstanceContentCreatedByTargetCode(inputParameter)
                        ).reduce((first, second) -> second)
                        .orElse(null);
                // When all caught exceptions are checked,
                //      if the catch contemplates an exception type "Exception",
                //          then we force the throw of an unchecked RuntimeException
                //      otherwise the catch cannot be exercised and the path is marked as failed
                if (lastInputParameterInCatchBlockExercised != null && catchBlockExercised.getCatchExceptions().stream().allMatch(TypeUtil::isCheckedException)) {
                    // For example, caught types {IOException, Exception} that are all classed as
                    // checked lead to throwing `RuntimeException` instead. A set without
                    // `java.lang.Exception` clears the choice, and the path is marked failed
                    // below.
                    final boolean hasExceptionInList = catchBlockExercised.getCatchExceptions().stream().anyMatch(exception -> "java.lang.Exception".equals(exception));
                    if (hasExceptionInList) {
                        exceptionToThrow = "java.lang.RuntimeException";
                    } else {
                        lastInputParameterInCatchBlockExercised = null;
                    }
                }
            }
            // Turns the chosen parameter's value into the exception, keeps the changed value for
            // the caller, and converts a non-mock value into a mock so it can be made to throw.
            if (lastInputParameterInCatchBlockExercised != null) {
                final SuggestedValueFiller filler = new SuggestedValueFiller(mapUuidObject);
                valueChangedToException = filler.fillWithException(lastInputParameterInCatchBlockExercised, exceptionToThrow);
                handleExceptionCaseForNotMockValues(lastInputParameterInCatchBlockExercised.getValue(), inputParameters);
            } else {
                // `markPathFailure` clears the solver flag but keeps any failure reason already
                // set.
                markPathFailure(
                    ExpressionCreatorFailureReasons.DEPENDENCY_TO_THROW_EXCEPTION_NOT_FOUND.name(),
                    ExpressionCreatorFailureReasons.DEPENDENCY_TO_THROW_EXCEPTION_NOT_FOUND.getMessageForUser()
                );
            }
        }
        // Order matters. Non-mock fields go first, so every remaining uuid-bearing field is a
        // mock. Local variables sharing a mock field's uuid are then retyped to `FIELD`, which
        // keeps the local-variable pruning from touching them. Sorting runs last so it sees the
        // final types.
        removeIrrelevantFieldInputParameters();
        adjustLocalVariableIfFieldInputParameters();
        removeIrrelevantLocalVariablesInputParameters();
        removeIrrelevantFieldAccessInputParameters();
        addMockNameForFieldIfNecessary();
        sortInputParameters();
        return this;
    }

    private void adjustLocalVariableIfFieldInputParameters() {
        // Collects the uuids of mock-valued `FIELD` parameters; each such parameter must have a
        // value.
        final Set<String> fieldsUuids = inputParameters.stream().filter(it -> it.getType() == FIELD && it.getValue().getIxnevioType() == IxnevioType.MOCK)
            .map(InputParameter::getValueUuid)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        // For example, a mock field `repo` with uuid u1 and a local variable with uuid u1: the
        // local variable becomes a `FIELD`.
        inputParameters.stream().filter(it -> it.getType() == LOCAL_VARIABLE && fieldsUuids.contains(it.getValueUuid())).forEach(it -> it.setType(FIELD));
    }

    private void sortInputParameters() {
        // Mock field uuids in their current order, without duplicates, are given to the comparator
        // to rank parameters.
        final List<String> fieldsInOrder = inputParameters.stream()
            .filter(it -> it.getType() == FIELD && it.getValue().getIxnevioType() == IxnevioType.MOCK)
            .map(InputParameter::getValueUuid)
            .filter(Objects::nonNull).distinct()
            .toList();
        inputParameters.sort(new InputParametersComparatorByInputParameterType(fieldsInOrder));
    }

    private void addMockNameForFieldIfNecessary() {
        // For example, field `repo` with a mock value of uuid u1 and no mock name gets
        // `nameForMock` set to "repo". A name equal to the uuid, or an existing mock name, is left
        // alone.
        inputParameters.stream().filter(it -> it.getType() == FIELD && it.getValue().getIxnevioType() == IxnevioType.MOCK).forEach(ip -> {
            final Value value = ip.getValue();
            if (!Objects.equals(ip.getName(), value.getUuid()) && StringUtils.isEmpty(value.getNameForMock())) {
                value.setNameForMock(ip.getName());
            }
        });
    }

    // Removes field input parameters whose value has a uuid and is not a mock
    void removeIrrelevantFieldInputParameters() {
        // Keeps fields whose value has no uuid or is a mock.
        inputParameters.removeIf(it -> it.getType() == FIELD && it.getValue().getUuid() != null && it.getValue().getIxnevioType() != IxnevioType.MOCK);
    }

    void removeIrrelevantFieldAccessInputParameters() {
        // snapshot taken before removing, so the check runs against the original list
        final List<InputParameter> inputParametersAsNewList = this.getInputParametersAsNewList();
        // A mock `FIELD_ACCESS` parameter goes only when no parameter of another type relates to
        // its uuid. The snapshot means removals made here don't affect each other's checks.
        inputParameters.removeIf(it -> it.getType() == FIELD_ACCESS && it.getValue().getUuid() != null && it.getValue().getIxnevioType() == IxnevioType.MOCK &&
                notFindOtherInputParameterDifferentFromFieldAccessThatContainsThisUuid(inputParametersAsNewList, it.getValue().getUuid()));
    }

    boolean notFindOtherInputParameterDifferentFromFieldAccessThatContainsThisUuid(List<InputParameter> inputParametersAsNewList, String uuid) {
        // Relations are decided by `InputParameter.hasRelationWithUuid`; `FIELD_ACCESS` parameters
        // never count, even when related.
        return inputParametersAsNewList.stream().noneMatch(ip -> ip.getType() != FIELD_ACCESS && ip.hasRelationWithUuid(uuid));
    }

    // Removes local variable input parameters whose value has a uuid and is not a mock (exceptions without content are kept)
    void removeIrrelevantLocalVariablesInputParameters() {
        // Values are dereferenced without null checks, so each `LOCAL_VARIABLE` parameter must
        // carry a value.
        inputParameters.removeIf(it -> it.getType() == LOCAL_VARIABLE && it.getValue().getUuid() != null &&
                it.getValue().getIxnevioType() != IxnevioType.MOCK &&
                (it.getValue().getIxnevioType() != IxnevioType.EXCEPTION || it.getValue().getContent() != null)
        );
        // find local variables that is mock value, that is not used later
        // snapshot taken before removing, so the check runs against the original list
        final List<InputParameter> inputParametersAsNewList = this.getInputParametersAsNewList();
        // A mock local variable goes when no other parameter in the snapshot relates to its uuid.
        inputParameters.removeIf(it -> InputParameterType.LOCAL_VARIABLE == it.getType() && it.getValue().getUuid() != null && it.getValue().getIxnevioType() == IxnevioType.MOCK &&
                notFindOtherInputParameterThatContainsThisUuid(inputParametersAsNewList, it, it.getValue().getUuid()));
    }

    boolean notFindOtherInputParameterThatContainsThisUuid(List<InputParameter> inputParametersAsNewList, InputParameter inputParameterToBeValidated, String uuid) {
        // The parameter under test is excluded by `equals`, so any parameter equal to it is
        // ignored too.
        return inputParametersAsNewList.stream().noneMatch(ip -> !ip.equals(inputParameterToBeValidated) && ip.hasRelationWithUuid(uuid));
    }

    // Always clears the solver flag but records only the first reason. For example, calling it
    // with A and then B leaves reason A.
    public void markPathFailure(String reason, String details) {
        this.problemWasSolvedByProver = false;
        if (failureReason == null) {
            this.failureReason = new PathFailureReason(reason, null, null, details);
        }
    }

    /**
     *
     * @param lastInputParameterInCatchBlockExercised
     * @return false only if the value is a new instance content created by target code
     */
    private static boolean isValueNotNewInstanceContentCreatedByTargetCode(InputParameter lastInputParameterInCatchBlockExercised) {
        // Parameter with a null value yields true, so it stays a candidate for throwing.
        final Value value = lastInputParameterInCatchBlockExercised.getValue();
        return !(value != null && value.getContent() instanceof NewInstanceContent newInstanceContent && newInstanceContent.isCreatedByTargetCode());
    }

    private boolean throwExpectedExceptions(InputParameter inputParameter) {
        final List<String> throwExceptions = inputParameter.getMethodExercised().getThrowsExceptions();
        // Compares exception type names exactly, so a subtype does not match: catching
        // `java.io.IOException` while the method declares `java.io.FileNotFoundException` gives
        // false.
        return catchBlockExercised.getCatchExceptions().stream().anyMatch(throwExceptions::contains);
    }

    void handleExceptionCaseForNotMockValues(Value value, List<InputParameter> inputParameters) {
        // Only `INPUT_STREAM`, `REAL` and `OBJECT` values are converted; mocks and other types are
        // left unchanged.
        if (value != null && List.of(INPUT_STREAM, REAL, OBJECT).contains(value.getIxnevioType())) {
            value.setContent(null);
            value.setSuggestedContent(null);
            value.setIxnevioType(IxnevioType.MOCK);
            if (value.getUuid() != null) {
                // Every other value with the same uuid, across all parameters, gets the same
                // conversion, so no parameter still holds the old concrete content.
                inputParameters.stream()
                    .map(InputParameter::getAllValues)
                    .flatMap(Collection::stream)
                    .forEach(v -> {
                        if (Objects.equals(value.getUuid(), v.getUuid())) {
                            v.setContent(null);
                            v.setSuggestedContent(null);
                            v.setIxnevioType(IxnevioType.MOCK);
                        }

                    });
            }
        }
    }

    @JsonIgnore
    public Map<String, List<Value>> getMapAllValues() {
        // Groups all values of every parameter into a fresh map through `Path.addValueToMap`.
        final HashMap<String, List<Value>> map = new HashMap<>();
        getValidInputParameters().forEach(ip -> ip.getAllValues().forEach(v -> Path.addValueToMap(map, v)));
        return map;
    }

    @JsonIgnore
    public Ready ready() {
        // Ready means the path has at least one parameter and none has an unknown or unfilled
        // value. The reasons list is always empty.
        final boolean isReady = !this.isTruncated() && getValidInputParameters().stream().noneMatch(it -> it.hasUnknownValue() || it.hasAnyUnfilledValue());
        return new Ready(isReady, new ArrayList<>());
    }

    public Boolean hasFilledParameters() {
        // True when at least one parameter is fully filled; false for an empty list.
        return getValidInputParameters().stream().anyMatch(it -> !it.hasAnyUnfilledValue());
    }


    /**
     * @return all inputParameters without those of type CONSTRUCTOR
     */
    @JsonIgnore
    public List<InputParameter> getInputParametersWithoutConstructor() {
        // Only `CONSTRUCTOR` is excluded, so a `STATIC_FACTORY_METHOD` parameter stays in the
        // result.
        return getInputParameters().stream()
                .filter(ip -> ip.getType() != InputParameterType.CONSTRUCTOR)
                .toList();
    }

    @JsonIgnore
    InputParameter getConstructor() {
        // Matches `CONSTRUCTOR` exactly, unlike `findConstructorParameter`, so a static factory
        // method parameter is not returned.
        return getInputParameters().stream()
                .filter(ip -> ip.getType() == InputParameterType.CONSTRUCTOR)
                .findFirst()
                .orElse(null);
    }

    /**
     * Method to return the new instance content of the target object
     * @return the new instance content of the target object, or null when there is no constructor parameter with such content
     */
    @JsonIgnore
    public NewInstanceContent getConstructorContent() {
        // When the target is built through a static factory method, `getConstructor` finds
        // nothing, so this returns null.
        InputParameter constructor = getConstructor();
        if (constructor != null) {
            Value value = constructor.getValue();
            if (value != null && value.getContent() instanceof NewInstanceContent newInstanceContent) {
                return newInstanceContent;
            }
        }
        return null;
    }

}
