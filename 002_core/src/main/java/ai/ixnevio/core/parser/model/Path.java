/*
 * Models one execution path through a method under test: the receiver object, the parameters, the
 * instructions with their dependencies, the branch conditions taken, the expected return value and
 * any catch block exercised. Fields set by the constructor are final, while solver result,
 * context, fingerprint and user-facing names are filled in later through setters. Jackson
 * serialises it in the fixed property order declared below, and derived views such as the
 * flattened dependencies or value maps are marked to stay out of the JSON. buildFingerprint
 * combines the fingerprints of the target object, flattened dependencies, branches, parameters and
 * return value into one comparable string.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.PathContext;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.source.MethodExpressionRange;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

@JsonPropertyOrder({
        "id",
        "fingerprint",
        "idForUser",
        "testPathName",
        "branches",
        "internalMethodsCallsRelatedToBranches",
        "parameters",
        "targetObject",
        "catchBlockExercised",
        "instructions",
        "valueExpectedToBeReturned",
        "constructorSignature",
        "solverInformation",
        "instructionsCount",
        "lineCount",
        "priority",
        "fieldsChanged",
        "unimportant"
})
public class Path {

    private final String id;
    private final TargetObject targetObject;
    private final String constructorSignature;
    private final List<ParameterInfo> parameters;

    // Kept in execution order; getDependencies, getAllDependencies and toString all walk this list
    // in that order.
    private final List<PathInstruction> pathInstructions;

    private final List<BranchExpression> branches;

    private final Value valueExpectedToBeReturned;
    private final TryCatchBlock catchBlockExercised;
    private final List<MethodExpressionRange> internalMethodsCallsRelatedToBranches;
    private final Integer instructionsCount;
    private final Integer lineCount;
    private final Priority priority;
    private final List<FieldChanged> fieldsChanged;

    private final List<String> variablesCouldNotBeIsolatedList;
    private final List<String> undesiredSystemCallList;
    // Not a constructor argument: it starts empty and can only be filled through the list returned
    // by getChangedStates.
    private final List<ChangedState> changedStates = new ArrayList<>();

    //Dynamic run time fields
    private boolean unimportant;
    // These runtime fields are null (or false) until a setter is called, so readers must handle
    // the unset case.
    private SolverResult solverResult;
    private PathContext testCasePathContext;
    private Set<Integer> instructionsConsidered;
    private HashContent fingerprint;

    @JsonIgnore
    private String fingerprintContent;

    private String idForUser;
    private String testPathName;

    @JsonProperty("instructions")
    public List<PathInstruction> getPathInstructions() {
        return pathInstructions;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ChangedState> getChangedStates() {
        return changedStates;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<FieldChanged> getFieldsChanged() {
        return fieldsChanged;
    }

    // Only the direct dependencies of each instruction, in instruction order; calls nested inside
    // internal methods or lambdas are not expanded here.
    @JsonIgnore
    public List<Dependency> getDependencies() {
        return pathInstructions.stream()
                .map(PathInstruction::getDependencies)
                .flatMap(List::stream)
                .toList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getVariablesCouldNotBeIsolatedList() {
        return variablesCouldNotBeIsolatedList;
    }

    // Returns null rather than an empty string when nothing is listed, so callers can treat
    // absence as null; the list itself must not be null.
    @JsonIgnore
    public String getVariablesCouldNotBeIsolated() {
        if (getVariablesCouldNotBeIsolatedList().isEmpty()) {
            return null;
        }
        return String.join(", ", getVariablesCouldNotBeIsolatedList());
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getUndesiredSystemCallList() {
        return undesiredSystemCallList;
    }

    // Same null-when-empty contract as getVariablesCouldNotBeIsolated.
    @JsonIgnore
    public String getUndesiredSystemCallNames() {
        if (getUndesiredSystemCallList().isEmpty()) {
            return null;
        }
        return String.join(", ", getUndesiredSystemCallList());
    }

    // Concatenates the direct dependencies with their flattened form, keeping duplicates. With
    // direct dependencies [A, M], where M is an internal method call holding [B, L] and L is a
    // lambda holding [C], the result is [A, M, A, B, C].
    @JsonIgnore
    public List<Dependency> getAllDependencies() {
        var dependencies = pathInstructions.stream().map(PathInstruction::getDependencies)
                .flatMap(List::stream).toList();
        return ListUtils.union(dependencies, extractNestedDependencies(dependencies));
    }

    // Recursively flattens nested calls: leaf dependencies are kept in place, while an
    // InternalMethodCall or LambdaCall with children is dropped and replaced by its children
    // flattened the same way. Recursion stops at an empty list, so depth equals the nesting depth.
    // Order is leaves first, then flattened method-call children, then flattened lambda children.
    public static List<Dependency> extractNestedDependencies(List<? extends Dependency> dependencies) {
        if (dependencies.isEmpty()) {
            return new ArrayList<>();
        }
        var withInternalDependecies = dependencies.stream().filter(dependency -> dependency instanceof InternalMethodCall)
                .map(dependency -> ((InternalMethodCall) dependency).getInternalDependencies())
                .flatMap(List::stream).toList();

        var withLambdaDependecies = dependencies.stream().filter(dependency -> dependency instanceof LambdaCall)
                .map(dependency -> ((LambdaCall) dependency).getInternalDependencies())
                .flatMap(List::stream).toList();
        // A call node survives only when it has no internal dependencies, so an empty internal
        // method or lambda still counts as a leaf.
        return ListUtils.union(ListUtils.union(dependencies.stream().filter(dependency ->
                        !(dependency instanceof InternalMethodCall internalMethodCall) || internalMethodCall.getInternalDependencies().isEmpty())
                .filter(dependency ->
                        !(dependency instanceof LambdaCall internalMethodCall) || internalMethodCall.getInternalDependencies().isEmpty())
                .toList(), extractNestedDependencies(withInternalDependecies)), extractNestedDependencies(withLambdaDependecies));
    }


    // Null when no catch block was exercised, otherwise the handler id set on that block.
    @JsonIgnore
    public Integer getIdHandlerCatchBlockExercised() {
        return catchBlockExercised == null ? null : catchBlockExercised.getHandlerId();
    }

    // Needs non-null target object and expected return value, and target content of a kind
    // TargetObject.buildFingerprint accepts. The string is only returned; fingerprint and
    // fingerprintContent are stored only through their setters.
    public String buildFingerprint() {
        String targetObjectFingerprint = getTargetObject().buildFingerprint();
        String dependenciesFingerprint = getAllDependencies()
                .stream()
                .map(Dependency::getFingerprintContent)
                .collect(Collectors.joining(","));
        String branchesFingerprint = getBranches().stream()
                .map(BranchExpression::buildFingerprint)
                .collect(Collectors.joining(","));
        String parametersFingerprint = getParameters().stream()
                .map(ParameterInfo::buildFingerprint)
                .collect(Collectors.joining(","));
        String returnFingerprint = getValueExpectedToBeReturned().buildFingerprint();
        // The branches section is omitted when the joined branch text is empty, for example
        // "path(p1,p2) - return: r | constructor: (c) | d1,d2"; otherwise " | branches: b1,b2"
        // sits after the return part.
        if (branchesFingerprint.isEmpty()) {
            return "path(%s) - return: %s | constructor: %s | %s".formatted(parametersFingerprint, returnFingerprint, targetObjectFingerprint,
                    dependenciesFingerprint);
        }
        return "path(%s) - return: %s | branches: %s | constructor: %s | %s".formatted(parametersFingerprint, returnFingerprint, branchesFingerprint,
                targetObjectFingerprint, dependenciesFingerprint);
    }

    // Prints the id, then one instruction per tab-indented line, each via
    // PathInstruction.toString.
    @Override
    public String toString() {
        return "\n\t*" + id + "\n\n\t" + pathInstructions.stream()
                .map(Object::toString).collect(Collectors.joining("\n\t"));
    }

    // Groups values by uuid from the return value, parameters and direct dependencies; unlike
    // getListAllValues it skips the target object, changed fields and changed states, and
    // addValueToMap filters out fixed or uuid-less values.
    @JsonIgnore
    public Map<String, List<Value>> getMapAllValues() {
        var mapAllValues = new HashMap<String, List<Value>>();
        addValueToMap(mapAllValues, valueExpectedToBeReturned);
        parameters.forEach(it -> addValueToMap(mapAllValues, it.getValue()));
        getDependencies().forEach(dependency -> dependency.getAllValues()
                .forEach(it -> addValueToMap(mapAllValues, it)));
        return mapAllValues;
    }

    // Unfiltered: fixed values, values without uuid and a null return value are all included, in
    // the order target, return, parameters, dependencies, changed fields, changed states.
    @JsonIgnore
    public List<Value> getListAllValues() {
        var listAllValues = new ArrayList<Value>();
        if (targetObject != null) {
            listAllValues.add(targetObject.getValue());
        }
        listAllValues.add(valueExpectedToBeReturned);
        listAllValues.addAll(parameters.stream().map(ParameterInfo::getValue).toList());
        listAllValues.addAll(getDependencies().stream().flatMap(it -> it.getAllValues().stream()).toList());
        listAllValues.addAll(fieldsChanged.stream().map(FieldChanged::getFinalStateValue).toList());
        listAllValues.addAll(changedStates.stream().map(ChangedState::getFinalStateValue).toList());
        return listAllValues;
    }

    // Only non-fixed values with a non-blank uuid are recorded. The first value for a uuid is
    // stored as a one-element list; later values with the same uuid are combined with the existing
    // list through CollectionsUtil.joinLists.
    public static void addValueToMap(Map<String, List<Value>> mapAllValues, Value value) {
        if (value != null && !value.getFixed() && StringUtils.isNotBlank(value.getUuid())) {
            mapAllValues.merge(value.getUuid(), List.of(value), CollectionsUtil::joinLists);
        }
    }

    @JsonIgnore
    public PathContext getTestCasePathContext() {
        return testCasePathContext;
    }

    @JsonIgnore
    public Set<Integer> getInstructionsConsidered() {
        return instructionsConsidered;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<MethodExpressionRange> getInternalMethodsCallsRelatedToBranches() {
        return internalMethodsCallsRelatedToBranches;
    }

    public String getId() {
        return id;
    }

    public TargetObject getTargetObject() {
        return targetObject;
    }

    public String getConstructorSignature() {
        return constructorSignature;
    }

    public List<ParameterInfo> getParameters() {
        return parameters;
    }

    public List<BranchExpression> getBranches() {
        return branches;
    }

    public Value getValueExpectedToBeReturned() {
        return valueExpectedToBeReturned;
    }

    public TryCatchBlock getCatchBlockExercised() {
        return catchBlockExercised;
    }

    public Integer getInstructionsCount() {
        return instructionsCount;
    }

    public Integer getLineCount() {
        return lineCount;
    }

    public Priority getPriority() {
        return priority;
    }

    public boolean isUnimportant() {
        return unimportant;
    }

    public SolverResult getSolverResult() {
        return solverResult;
    }

    public String getIdForUser() {
        return idForUser;
    }

    public String getTestPathName() {
        return testPathName;
    }

    // Lists are stored as passed, not copied, so later changes by the caller show through this
    // path.
    public Path(String id, TargetObject targetObject, String constructorSignature, List<ParameterInfo> parameters,
                List<PathInstruction> pathInstructions, List<BranchExpression> branches,
                Value valueExpectedToBeReturned, TryCatchBlock catchBlockExercised,
                List<MethodExpressionRange> internalMethodsCallsRelatedToBranches, Integer instructionsCount,
                Integer lineCount, Priority priority, List<FieldChanged> fieldsChanged,
                List<String> variablesCouldNotBeIsolatedList, List<String> undesiredSystemCallList) {
        this.id = id;
        this.targetObject = targetObject;
        this.constructorSignature = constructorSignature;
        this.parameters = parameters;
        this.pathInstructions = pathInstructions;
        this.branches = branches;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
        this.catchBlockExercised = catchBlockExercised;
        this.internalMethodsCallsRelatedToBranches = internalMethodsCallsRelatedToBranches;
        this.instructionsCount = instructionsCount;
        this.lineCount = lineCount;
        this.priority = priority;
        this.fieldsChanged = fieldsChanged;
        this.variablesCouldNotBeIsolatedList = variablesCouldNotBeIsolatedList;
        this.undesiredSystemCallList = undesiredSystemCallList;
    }

    public void setUnimportant(boolean unimportant) {
        this.unimportant = unimportant;
    }

    public void setSolverResult(SolverResult solverResult) {
        this.solverResult = solverResult;
    }

    public void setTestCasePathContext(PathContext testCasePathContext) {
        this.testCasePathContext = testCasePathContext;
    }

    public void setInstructionsConsidered(Set<Integer> instructionsConsidered) {
        this.instructionsConsidered = instructionsConsidered;
    }

    // Stored as given; nothing in this class keeps it in step with buildFingerprint.
    public void setFingerprint(HashContent fingerprint) {
        this.fingerprint = fingerprint;
    }

    public HashContent getFingerprint() {
        return fingerprint;
    }

    @JsonIgnore
    public void setFingerprintContent(String fingerprintContent) {
        this.fingerprintContent = fingerprintContent;
    }

    public String getFingerprintContent() {
        return fingerprintContent;
    }

    public void setIdForUser(String idForUser) {
        this.idForUser = idForUser;
    }

    public void setTestPathName(String testPathName) {
        this.testPathName = testPathName;
    }
}
