/*
 * Asks an LLM for argument values that drive one execution path of a method and stores what it
 * returns. valueFillerWithLLM first rejects paths that have unsupported parameter types, then
 * builds a reduced compilation unit, gathers the method and constructor type/name pairs, and sends
 * a prompt, using the retry prompt when isRetryAttempt is set. The raw reply is kept in
 * rawLLMResponse for a later retry. Values are written into PathToValueMap keyed by class, path id
 * and value uuid: method input and constructor parameters first, then return values of external
 * calls found along the path instructions. LLMValueFillerResult tells the caller whether the LLM
 * was skipped, succeeded or failed.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.llm.prompt.LLMApiService;
import ai.ixnevio.core.llm.prompt.PromptMetaData;
import ai.ixnevio.core.llm.prompt.PromptType;
import ai.ixnevio.core.llm.util.LLMUtil;
import ai.ixnevio.core.llm.util.LLMValueUtil;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.CallDependency;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;

import com.github.javaparser.ast.CompilationUnit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LLMValueFiller {
    public static final List<IxnevioType> supportedIxnevioTypeList = List.of(IxnevioType.BASIC, IxnevioType.COLLECTION,
            IxnevioType.ENUM, IxnevioType.ARRAY, IxnevioType.PAIR, IxnevioType.VOID, IxnevioType.STRING_BUILDER, IxnevioType.CLASS, IxnevioType.OPTIONAL);
    private final ClassModel classModel;
    private final PathInputParameters pathInputParameters;
    private final Path referencePath;
    private final String sourceCodeMethodModelSignature;
    @Getter
    private final boolean isRetryAttempt;
    /**
     * Passed unchanged into the prompt metadata.
     */
    private final Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap;
    /**
     * The raw LLM response from the latest attempt to determine values for the Methods
     * arguments/parameters.
     * <p>
     * Used to send back to LLM in case we retry getting values.
     * </p>
     */
    @Getter
    private Map<String, Object> rawLLMResponse;

    public LLMValueFiller(ClassModel classModel,
                          PathInputParameters pathInputParameters,
                          Path referencePath,
                          String sourceCodeMethodModelSignature,
                          Map<DataTypeToVariableNamePair, String> methodNamesToUUIDMap,
                          boolean isRetryAttempt,
                          Map<String, Object> rawLLMResponse) {
        this.classModel = classModel;
        this.referencePath = referencePath;
        this.pathInputParameters = pathInputParameters;
        this.sourceCodeMethodModelSignature = sourceCodeMethodModelSignature;
        this.methodNamesToUUIDMap = methodNamesToUUIDMap;
        this.isRetryAttempt = isRetryAttempt;
        this.rawLLMResponse = rawLLMResponse;
    }

    /**
     * Returns NOT_USED without building anything or calling the LLM when any parameter on the path
     * is unsupported.
     */
    public LLMValueFillerResult valueFillerWithLLM() {
        List<LLMMethodParameter> parametersList = LLMValueUtil.createParametersList(referencePath);
        boolean hasAnyUnSupportedInputParameter = LLMValueUtil.hasAnyUnSupportedInputParameter(parametersList);
        if (hasAnyUnSupportedInputParameter) {
            log.warn("At-least one input parameter for method: " + sourceCodeMethodModelSignature + " is not supported");
            return LLMValueFillerResult.NOT_USED;
        } else {
            return buildSimplifiedCompilationUnitAndMakeCallToLLM();
        }
    }

    public LLMValueFillerResult buildSimplifiedCompilationUnitAndMakeCallToLLM() {
        ClassInformation classInformation = classModel.getClassInformation();
        // The resolved name is used only in log messages.
        String methodName = LLMValueUtil.getMethodName(classInformation.getMethods(), sourceCodeMethodModelSignature);

        LLMCompilationUnitBuilder compilationUnitBuilder = new LLMCompilationUnitBuilder(
                referencePath,
                classModel,
                sourceCodeMethodModelSignature,
                referencePath.getConstructorSignature());

        // The builder fills this map while producing the unit; the same instance is later used to
        // derive the method pairs and to map the reply back, so it must be shared across these
        // steps.
        HashMap<String, String> obfuscationMap = new HashMap<>();

        CompilationUnit methodCompilationUnit = compilationUnitBuilder.getLlmCompilationUnit(obfuscationMap);
        // A missing unit ends the attempt as FAILED before any API call.
        if (methodCompilationUnit == null) {
            log.error("Unable to create compilation unit for method: {}", methodName);
            return LLMValueFillerResult.FAILED;
        }

        List<DataTypeToVariableNamePair> methodDataTypeToVariableNamePairList =
                LLMValueUtil.getMethodDataTypeToVariableNamePairList(obfuscationMap, pathInputParameters);
        List<DataTypeToVariableNamePair> constructorDataTypeToVariableNamePairList =
                LLMValueUtil.getConstructorDataTypeToVariableNamePairList(referencePath);

        // With no method and no constructor pairs there is nothing to ask, so NOT_USED is returned
        // and no API call is made.
        if (methodDataTypeToVariableNamePairList.isEmpty()
                && constructorDataTypeToVariableNamePairList.isEmpty()) {
            log.info("Empty Input Parameter List Nothing here to be solved by LLM");
            return LLMValueFillerResult.NOT_USED;
        }

        String llmMethodCodeAsString = LLMValueUtil.getMethodDeclaration(methodCompilationUnit);
        log.debug("LLM Method Code as String: " + llmMethodCodeAsString);
        LLMApiService llmApiService = new LLMApiService();

        log.info("Calling LLM to resolve values for class: [{}] method: [{}] path: [{}] ",
                classInformation.getCompleteName(), sourceCodeMethodModelSignature,
                referencePath.getTestPathName());
        // On a retry, the previous rawLLMResponse travels in the prompt data along with the retry
        // prompt type.
        PromptType promptType = isRetryAttempt ? PromptType.WRONG_PATH_CORRECTION_RETRY_PROMPT : PromptType.INPUT_VALUES_PROMPT;
        PromptMetaData promptData = new PromptMetaData(
                llmMethodCodeAsString,
                methodDataTypeToVariableNamePairList,
                constructorDataTypeToVariableNamePairList,
                promptType,
                methodNamesToUUIDMap,
                isRetryAttempt,
                rawLLMResponse);
        Map<String, Object> filledInputArgsLLMResponseMap = llmApiService.handleApiCallToLLM(promptData);

        // Keep the raw (still obfuscated) response so a retry prompt can include it.
        rawLLMResponse = filledInputArgsLLMResponseMap;

        // When LLMUtil's option is on, the reply is translated back through the map filled by the
        // builder before the lookups below; rawLLMResponse keeps the untranslated form.
        if (LLMUtil.getObfuscationOption())
            filledInputArgsLLMResponseMap = LLMUtil.deObfuscateLLMResponse(filledInputArgsLLMResponseMap, obfuscationMap);

        // Input parameter values are stored before the JsonFieldFinder is built, so if that
        // construction throws, they remain in PathToValueMap even though FAILED is returned.
        if (!filledInputArgsLLMResponseMap.isEmpty()) {
            populateMapForInputParamFieldsFromLLMResponse(filledInputArgsLLMResponseMap,
                    classInformation.getCompleteName());
            // Return values of external calls are looked up only when the path has instructions.
            if (!referencePath.getPathInstructions().isEmpty()) {
                JsonFieldFinder jsonFieldFinder;
                try {
                    jsonFieldFinder = new JsonFieldFinder(filledInputArgsLLMResponseMap);
                } catch (Exception e) {
                    log.error("Unable to create JsonFieldFinder from returned Response for method: {}", methodName);
                    return LLMValueFillerResult.FAILED;
                }
                this.populateReturnVariableToMethodCallMapFromLLMResponse(jsonFieldFinder, classInformation.getCompleteName());
            }
            // SUCCESS means only that the reply was non-empty; it does not mean any entry matched
            // a parameter or call.
            return LLMValueFillerResult.SUCCESS;
        } else {
            log.warn("Empty Response Map from LLM, Either no params to solve or response failed.");
            return LLMValueFillerResult.FAILED;
        }
    }

    private void populateReturnVariableToMethodCallMapFromLLMResponse(
            JsonFieldFinder jsonFieldFinder, String className) {
        List<PathInstruction> pathInstructionList = referencePath.getPathInstructions();
        for (PathInstruction pathInstruction : pathInstructionList) {
            List<Dependency> dependencyList = pathInstruction.getDependencies();
            populateReturnVariableToMethodCallMapFromLLMResponseInternal(dependencyList, jsonFieldFinder, className);
        }
    }

    private void populateReturnVariableToMethodCallMapFromLLMResponseInternal(
            List<? extends Dependency> dependencyList, JsonFieldFinder jsonFieldFinder, String className) {
        // InternalMethodCall and LambdaCall are unwrapped recursively so calls nested at any depth
        // are reached; only ExternalCallDependency yields values, and other dependency kinds are
        // skipped.
        for (Dependency dependency : dependencyList) {
            if (dependency instanceof InternalMethodCall) {
                populateReturnVariableToMethodCallMapFromLLMResponseInternal(
                        ((InternalMethodCall) dependency).getInternalDependencies(),
                        jsonFieldFinder, className);
            } else if (dependency instanceof LambdaCall) {
                populateReturnVariableToMethodCallMapFromLLMResponseInternal(
                        ((LambdaCall) dependency).getInternalDependencies(),
                        jsonFieldFinder, className);
            } else if (dependency instanceof ExternalCallDependency) {
                Value valueOfObjectBeingReturned =
                        ((ExternalCallDependency) dependency).getValueExpectedToBeReturned();
                String valueType = valueOfObjectBeingReturned.getValueType();
                String genericValueType = valueOfObjectBeingReturned.getGenericValueType();
                // The JSON key searched is the called method's name, so external calls to methods
                // with the same name read the same field.
                String fieldInJSON = ((CallDependency) dependency).getMethod().getName();
                Object result = jsonFieldFinder.findFieldValue(fieldInJSON);
                List<String> genericValueTypes = ClassUtil.extractGenericsClasses(genericValueType);

                // Supported only when the declared return type and every generic argument type
                // pass the check.
                boolean isSupportedIxnevioTypeByLLM = LLMValueUtil.isSupportedIxnevioTypeByLLM(valueType)
                        && genericValueTypes.stream().allMatch(LLMValueUtil::isSupportedIxnevioTypeByLLM);

                String uuid = valueOfObjectBeingReturned.getUuid();
                // A value is stored only when the field was found, the types are supported and the
                // expected return value carries a uuid.
                if (result != null && isSupportedIxnevioTypeByLLM && uuid != null) {
                    PathToValueMap.putValueToMap(className, referencePath.getId(), uuid, result, sourceCodeMethodModelSignature);
                }
            }
        }
    }

    void populateMapForInputParamFieldsFromLLMResponse(Map<String, Object> filledInputArgsLLMResultMap,
                                                       String className) {
        // Values are stored only when the reference path and the input parameters name the same
        // test path; otherwise nothing is written, yet the caller still reports SUCCESS.
        if (referencePath.getTestPathName().equals(pathInputParameters.getTestPathName())) {
            populatePathToValueMap(filledInputArgsLLMResultMap, className);
        }
    }

    /**
     * Method inputs are written first and constructor inputs second, both into PathToValueMap
     * under the same class, path id and method signature.
     */
    void populatePathToValueMap(Map<String, Object> filledInputArgsLLMResultMap, String className) {
        populatePathToValueMapForMethodInputParameters(filledInputArgsLLMResultMap, className);
        populatePathToValueMapForConstructorInputParameters(filledInputArgsLLMResultMap, className);
    }

    void populatePathToValueMapForConstructorInputParameters(Map<String, Object> filledInputArgsLLMResultMap,
                                                             String className) {
        List<ParameterExercised> parameterExercisedList = referencePath.getTargetObject().getParametersToBuildTarget();
        for (ParameterExercised parameterExercised : parameterExercisedList) {
            String name = parameterExercised.getName();
            if (filledInputArgsLLMResultMap.containsKey(name)) {
                // The parameter name becomes the key when its value has no uuid.
                String uuid = parameterExercised.getValue().getUuid() != null ?
                        parameterExercised.getValue().getUuid() :
                        name;
                PathToValueMap.putValueToMap(className, referencePath.getId(), uuid,
                        filledInputArgsLLMResultMap.get(name), sourceCodeMethodModelSignature);
            }
        }
    }

    void populatePathToValueMapForMethodInputParameters(Map<String, Object> filledInputArgsLLMResultMap,
                                                        String className) {
        List<InputParameter> inputParameterList = pathInputParameters.getInputParameters();
        for (InputParameter inputParameter : inputParameterList) {
            // Only parameters typed INPUT are filled; others are skipped even when the reply has a
            // key with their name.
            if (inputParameter.getType() == InputParameterType.INPUT) {
                String name = inputParameter.getName();
                if (filledInputArgsLLMResultMap.containsKey(name)) {
                    String uuid = inputParameter.getValue().getUuid() != null ?
                            inputParameter.getValue().getUuid() :
                            inputParameter.getName();
                    PathToValueMap.putValueToMap(className, referencePath.getId(), uuid,
                            filledInputArgsLLMResultMap.get(name), sourceCodeMethodModelSignature);
                }
            }
        }
    }

    /**
     * Outcome of one attempt, returned to the caller to decide what to do next.
     */
    public enum LLMValueFillerResult {
        NOT_USED,  // The LLM was not called: unsupported params or nothing to solve.
        /**
         * Returned whenever the reply is non-empty and, if the path has instructions, could be
         * wrapped in a JsonFieldFinder.
         */
        SUCCESS,
        /**
         * Returned when the unit can't be built, the reply is empty, or the reply can't be wrapped
         * in a JsonFieldFinder.
         */
        FAILED
    }
}
