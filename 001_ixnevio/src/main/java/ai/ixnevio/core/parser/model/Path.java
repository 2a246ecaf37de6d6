/*
 * Models one execution path through a method: target object, constructor, parameters, ordered
 * instructions with their dependencies, branch decisions, expected return value and any catch
 * block exercised. Dependencies can be read as direct only or flattened through nested
 * internal-method and lambda calls, and the values a path touches can be collected as a flat list
 * or grouped by uuid. The generated constructor takes the final fields that lack an initializer in
 * declaration order, while solver result, test context, considered instructions, name and the
 * unimportant flag are set afterwards.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.TestCasePathContext;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.source.MethodExpressionRange;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@JsonPropertyOrder({"id","fingerprint","testPathName","branches","internalMethodsCallsRelatedToBranches","parameters","targetObject","catchBlockExercised","instructions","valueExpectedToBeReturned","constructorSignature","solverInformation","instructionsCount","lineCount","priority","fieldsChanged","unimportant"})
@RequiredArgsConstructor
public class Path {

   private final String id;
   private final TargetObject targetObject;
   private final String constructorSignature;

   private final List<ParameterInfo> parameters;
   private final List<PathInstruction> pathInstructions;
   private final List<BranchExpression> branches;
   private final Value valueExpectedToBeReturned;
   private final TryCatchBlock catchBlockExercised;
   private final List<MethodExpressionRange> internalMethodsCallsRelatedToBranches;

   private final Integer instructionsCount;
   private final Integer lineCount;
   private final Priority priority;
   private final List<FieldChanged> fieldsChanged;
   // Starts empty and is not a constructor argument; entries are added through the list the getter
   // returns, and it is serialized only when non-empty.
   private final List<ChangedState> changedStates = new ArrayList<>();
   @Setter
   private boolean unimportant;
   @Setter
   private SolverResult solverResult;

   @Setter
   private TestCasePathContext testCasePathContext;
   @Setter
   private Set<Integer> instructionsConsidered;
   @Setter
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

   @JsonIgnore
   public List<Dependency> getDependencies() {
      // Direct dependencies only, in instruction order; nested calls are not expanded here.
      return pathInstructions.stream().map(PathInstruction::getDependencies).flatMap(Collection::stream).toList();
   }


   @JsonIgnore
   public List<Dependency> getAllDependencies() {
      // Each direct dependency is appended, followed by the leaf dependencies nested inside it,
      // with the dependency itself filtered out by identity so it is not listed twice. For example
      // an internal call X holding [A, lambda L holding [B]] yields X, A, B. union returns a fresh
      // list, so the following add still works.
      List<Dependency> dependencies = new ArrayList<>();
      for (PathInstruction pathInstruction : pathInstructions){
         List<Dependency> pathInstructionDependencies = pathInstruction.getDependencies();
         for(Dependency dependency: pathInstructionDependencies) {
            dependencies.add(dependency);
            dependencies = ListUtils.union(dependencies, extractNestedDependencies(List.of(dependency)).stream().filter(d -> d != dependency).toList());
         }
      }
      return dependencies;
   }

   public static List<Dependency> extractNestedDependencies(List<? extends Dependency> dependencies){
       // Empty input ends the recursion.
       if(dependencies.isEmpty()){
          return new ArrayList<>();
       }
       List<? extends Dependency> internalMethodDependencies = dependencies.stream()
               .filter(InternalMethodCall.class::isInstance)
               .map(d -> ((InternalMethodCall)d).getInternalDependencies())
               .flatMap(Collection::stream)
               .toList();

       List<? extends Dependency> lambdaDependencies = dependencies.stream()
               .filter(LambdaCall.class::isInstance)
               .map(d -> ((LambdaCall)d).getInternalDependencies())
               .flatMap(Collection::stream)
               .toList();

       // Keeps leaves: any dependency that is neither kind of call, or a call with no internal
       // dependencies. Calls that do hold nested dependencies are replaced by their flattened
       // contents, so the result lists leaves first, then internal-method contents, then lambda
       // contents, rather than input order.
       List<? extends Dependency> otherDependencies = dependencies.stream()
               .filter(d -> (!(d instanceof InternalMethodCall internalMethodCall) || internalMethodCall.getInternalDependencies().isEmpty()) &&
                       (!(d instanceof LambdaCall lambdaCall) || lambdaCall.getInternalDependencies().isEmpty()))
               .toList();

       List<Dependency> union = ListUtils.union(otherDependencies, extractNestedDependencies(internalMethodDependencies));
       return ListUtils.union(union, extractNestedDependencies(lambdaDependencies));
   }

   @JsonIgnore
   public Integer getIdHandlerCatchBlockExercised() {
      // Null when no catch block was exercised on this path.
      return catchBlockExercised == null ? null : catchBlockExercised.getHandlerId();
   }

   @JsonIgnore
   public Value getValueTargetObject() {
      return targetObject == null ? null : targetObject.getValue();
   }

   @Override
   public String toString() {
      return "\n\t*" + id + "\n\n\t" + pathInstructions.stream().map(Object::toString)
         .collect(Collectors.joining("\n\t"));
   }

   @JsonIgnore
   public Map<String, List<Value>> getMapAllValues() {
      // Covers the expected return, parameter values and values of direct dependencies only;
      // unlike getListAllValues it leaves out the target object, changed fields and changed
      // states.
      HashMap<String, List<Value>> map = new HashMap<>();
      addValueToMap(map, valueExpectedToBeReturned);
      parameters.forEach(p -> addValueToMap(map, p.getValue()));
      getDependencies().forEach(d -> d.getAllValues().forEach(v -> addValueToMap(map, v)));
      return map;
   }

   @JsonIgnore
   public List<Value> getListAllValues() {
      List<Value> listAllValues = new ArrayList<>();
      // The target object is added only when present, but the expected return value is added even
      // when null, so the list can hold null entries.
      if(targetObject != null)
         listAllValues.add(targetObject.getValue());
      listAllValues.add(valueExpectedToBeReturned);
      listAllValues.addAll(parameters.stream().map(ParameterInfo::getValue).toList());
      // Only direct dependencies contribute here; values inside nested calls are not reached.
      listAllValues.addAll(getDependencies().stream().flatMap(d -> d.getAllValues().stream()).toList());
      listAllValues.addAll(fieldsChanged.stream().map(FieldChanged::getFinalStateValue).toList());
      listAllValues.addAll(changedStates.stream().map(ChangedState::getFinalStateValue).toList());
      return listAllValues;
   }

   public static void addValueToMap(Map<String, List<Value>> map, Value valueExpectedToBeReturned) {
      // Receives any value, not only the expected return. Null, fixed and blank-uuid values are
      // skipped; a value whose uuid is already a key has its list combined with the stored one
      // through CollectionsUtil.joinLists, so values sharing a uuid end up under one key.
      if(valueExpectedToBeReturned != null && !valueExpectedToBeReturned.isFixed() && StringUtils.isNotBlank(valueExpectedToBeReturned.getUuid())) {
         map.merge(valueExpectedToBeReturned.getUuid(), List.of(valueExpectedToBeReturned), (existing, added) -> CollectionsUtil.joinLists(existing, added));
      }
   }

   @JsonIgnore
   public TestCasePathContext getTestCasePathContext() {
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

   @JsonIgnore
   public Set<String> getStaticInternalMethodCalled() {
      // Searches the flattened dependencies for internal calls with static access that carry a
      // called-object value, and returns the distinct value types of those objects.
      return this.getAllDependencies().stream()
              .filter(InternalMethodCall.class::isInstance)
              .map(InternalMethodCall.class::cast)
              .filter(i -> MethodUtil.isStaticAccess(i.getMethod().getAccessModifier()) && i.getValueOfObjectBeingCalled() != null)
              .map(internalMethodCall -> internalMethodCall.getValueOfObjectBeingCalled().getValueType())
              .collect(Collectors.toSet());
   }
}
