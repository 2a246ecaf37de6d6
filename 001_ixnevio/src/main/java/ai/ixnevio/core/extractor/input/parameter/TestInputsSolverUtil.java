/*
 * Decides whether an LLM should supply suggested values for a solver path, and maps calls on a
 * path to the UUIDs of their expected return values. The decision combines the current project's
 * configuration, found through the execution context, with the path's first failure reason and the
 * environment. The mapping walks every instruction's dependencies and keys each recorded call by
 * its return type pair and method name.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.llm.DataTypeToVariableNamePair;
import ai.ixnevio.core.llm.TypePair;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.model.dependency.ObjectCallDependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.settings.LLMType;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.settings.UserSettings;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TestInputsSolverUtil {

    /**
     * Returns true only when the path's first failure reason says an LLM could solve it, the user
     * enabled the LLM, the project's LLM type is SMT_PLUS_LLM, GITHUB_ACTIONS is not "true" and
     * the path is not unimportant; a missing solver result or failure reason gives false.
     */
    public static boolean useLLMForCalculatingSuggestedValues(Path referencePath) {
        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(ExecutionContextHolder.get().getProjectId());
        UserSettings userSettings = projectConfiguration.getUserSettings();
        boolean llmEnabledByUser = userSettings.getUseLLM();
        boolean useLLM = projectConfiguration.getLlmType() == LLMType.SMT_PLUS_LLM;
        // Any value other than exactly "true", including an unset variable, counts as not running
        // under GitHub Actions.
        boolean githubActions = Objects.equals(System.getenv("GITHUB_ACTIONS"), "true");
        ExpressionCreatorFailureReasons firstFailureReason = referencePath.getSolverResult() != null ? referencePath.getSolverResult().getFirstFailureReason() : null;

        if (firstFailureReason != null && firstFailureReason.isLlmCouldSolve()) {
            return llmEnabledByUser && useLLM && !githubActions && !referencePath.isUnimportant();
        } else {
            return false;
        }
    }

    /**
     * Returns a fresh map; when two calls produce equal keys, the later call's UUID overwrites the
     * earlier one.
     */
    public static Map<DataTypeToVariableNamePair, String> getMethodCallDependenciesMapping(Path path) {
        Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap = new HashMap<>();
        path.getPathInstructions().forEach(pathInstruction -> processesDependencyAndAddToMethodNameToUUIDMap(pathInstruction.getDependencies(), methodNamesToUUIDMap));
        return methodNamesToUUIDMap;
    }

    /**
     * Recursion into nested dependency lists fills the same map, so calls inside internal methods
     * and lambdas land beside top-level ones; other dependency kinds are skipped.
     */
    public static void processesDependencyAndAddToMethodNameToUUIDMap(List<? extends Dependency> dependencyList, Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap) {
        for (Dependency dependency : dependencyList) {
            if (dependency instanceof InternalMethodCall internalMethodCall) {
                processesDependencyAndAddToMethodNameToUUIDMap(internalMethodCall.getInternalDependencies(), methodNamesToUUIDMap);
            } else if (dependency instanceof LambdaCall lambdaCall) {
                processesDependencyAndAddToMethodNameToUUIDMap(lambdaCall.getInternalDependencies(), methodNamesToUUIDMap);
            } else if (dependency instanceof ObjectCallDependency objectCallDependency) {
                Value valueOfObjectBeingCalled = objectCallDependency.getValueOfObjectBeingCalled();
                // Calls on a null value or on a value of OBJECT type add nothing.
                if (valueOfObjectBeingCalled != null && valueOfObjectBeingCalled.getIxnevioType() != IxnevioType.OBJECT) {
                    addEntryToMethodNamesToUUIDMap(methodNamesToUUIDMap, objectCallDependency.getMethod(), objectCallDependency.getValueExpectedToBeReturned().getUuid());
                }
            } else if (dependency instanceof StaticCallDependency staticCallDependency) {
                // Static calls are recorded without checking any called object's value.
                addEntryToMethodNamesToUUIDMap(methodNamesToUUIDMap, staticCallDependency.getMethod(), staticCallDependency.getValueExpectedToBeReturned().getUuid());
            }
        }
    }

    /**
     * A null return UUID adds nothing.
     */
    private static void addEntryToMethodNamesToUUIDMap(Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap, MethodCallInfo methodCallInfo, String returnValueUUID) {
        if (returnValueUUID != null) {
            String methodName = methodCallInfo.getName();
            String valueType = methodCallInfo.getReturnType();
            String genericValueType = methodCallInfo.getGenericReturnType();
            DataTypeToVariableNamePair dataTypeToVariableNamePair = new DataTypeToVariableNamePair(new TypePair(valueType, genericValueType), methodName);
            methodNamesToUUIDMap.put(dataTypeToVariableNamePair, returnValueUUID);
        }
    }
}
