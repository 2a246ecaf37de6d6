/*
 * Gets generated input values for the code under test from a language model and returns them as a
 * name-to-value map. handleApiCallToLLM picks the route. By default the prompt metadata becomes an
 * LLMRequest that is POSTed as JSON to the value-solver URL. When the isRunIdeForUITests property
 * is true, the prompt is built locally by a PromptGenerator and sent through LLMClientManager. Any
 * failure on the server route, and prompt-building errors on the plug-in route, are logged and
 * yield the immutable empty map passed in. checkLLMCallsLimitReachedForUser separately asks the
 * allowed URL whether this user may make calls.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.common.HttpHeaderCreator;
import ai.ixnevio.common.http.OkHttpClientManager;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.llm.DataTypeToVariableNamePair;
import ai.ixnevio.core.llm.TypePair;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONObject;

@Slf4j
public class LLMApiService {

    /**
     * Only IllegalArgumentException is caught, which generatePrompt throws when both parameter
     * lists or the code are empty; in that case the incoming map is returned unchanged.
     */
    private static Map<String, Object> sendLLMCallFromPlugin (PromptMetaData promptData, Map<String, Object> map) {
        LLMClientManager llmClientManager = new LLMClientManager();
        PromptAttributes promptAttributes = new PromptAttributes(
                promptData.getCompilationUnitCode(),
                promptData.getMethodDataTypeToVariableNamePairList(),
                promptData.getConstructorDataTypeToVariableNamePairList()
        );
        PromptGenerator promptGenerator = PromptGeneratorFactory.getPromptGenerator(promptData.getPromptType());
        try {
            String promptStatement = promptGenerator.generatePrompt(promptAttributes);
            String outputFormat = promptGenerator.generatePromptOutputFormat(
                    promptAttributes.getMethodDataTypeToVariableNamePairList(),
                    promptAttributes.getConstructorDataTypeToVariableNamePairList(),
                    promptData.getMethodNamesToUUIDMap()
            );

            map = llmClientManager.getResultList(promptStatement,outputFormat);
        } catch (IllegalArgumentException e) {
            log.error("An Exception occurred: " + e.getMessage(), e);
        }
        return map;
    }

    public Map<String, Object> handleApiCallToLLM(PromptMetaData promptData) {
        Map<String, Object> inputParameter = Map.of();
        // BooleanUtils.toBoolean returns false for an unset (null) property and true for values
        // such as "true", "yes" or "on", so the server route is the default.
        if (!BooleanUtils.toBoolean(System.getProperty("isRunIdeForUITests"))) {
            inputParameter = sendLLMCallFromServer(promptData, inputParameter);
        } else {
            inputParameter = sendLLMCallFromPlugin(promptData, inputParameter);
        }
        return inputParameter;
    }

    /**
     * Catches every Exception from building, sending or parsing, so callers get the passed-in map
     * instead of an error.
     */
    private Map<String, Object> sendLLMCallFromServer(PromptMetaData promptMetaData, Map<String, Object> map) {
        try {
            map = doSendLLMCallToBackend(promptMetaData);
        } catch (Exception e) {
            log.error("error in LLM backend Call", e);
        }
        return map;
    }


    /**
     * Unlike handleApiCallToLLM, this lets IOException and other failures reach the caller.
     */
    public Map<String, Object> doSendLLMCallToBackend(PromptMetaData promptMetaData) throws IOException {
        LLMRequest clientRequest = createRequest(promptMetaData);
        return sendLLMCall(clientRequest);
    }

    /**
     * Maps the check onto LLMQuotaResponse(limitReached, isLLMCallsAllowed). A success body equal
     * to "true", ignoring case, gives (false, true), and any other success body gives (true,
     * true). An error reply whose JSON code is SU0033 gives (false, false). Every other error
     * reply, and any exception, including one from a null or non-JSON body, gives (false, true).
     */
    public LLMQuotaResponse checkLLMCallsLimitReachedForUser() {
        Request request = new Request.Builder()
                .url(LLMProperties.getInstance().getAllowedUrl())
                .get()
                .headers(HttpHeaderCreator.getInstance().createHeaders())
                .build();

        // Try-with-resources closes the response on every return path, including the exception
        // path.
        try (Response response = OkHttpClientManager.getInstance(null,30_000L)
                .execute(request)) {
            if (response.isSuccessful()) {
                boolean isAllowed = Boolean.parseBoolean(Objects.requireNonNull(response.body()).string());
                log.info("User is able to do LLM calls? {}", isAllowed);
                return new LLMQuotaResponse(!isAllowed, true);
            } else {
                if (response.body() != null) {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    String exceptionCode = responseJson.getString("code");

                    if ("SU0033".equals(exceptionCode)) {
                        log.warn("LLM calls are disabled for this user");
                        return new LLMQuotaResponse(false, false);
                    }
                }

                log.warn("Could not check if user is able to do LLM calls");
                return new LLMQuotaResponse(false, true);
            }
        } catch (Exception e){
            log.error("Exception when checking if user is allowed to execute LLM calls", e);
            return new LLMQuotaResponse(false, true);
        }
    }

    /**
     * Packs the metadata into the backend request with the model fixed to CHAT_GPT_3_5. Method and
     * constructor inputs keep their list order, and method return entries follow the map's key
     * iteration order.
     */
    private LLMRequest createRequest(PromptMetaData promptMetaData) {
        List<PromptVariable> methodInputPromptVariable = new ArrayList<>();
        List<PromptVariable> constructorInputPromptVariable = new ArrayList<>();

        fillPromptVariableList(
                methodInputPromptVariable,
                promptMetaData.getMethodDataTypeToVariableNamePairList());

        fillPromptVariableList(
                constructorInputPromptVariable,
                promptMetaData.getConstructorDataTypeToVariableNamePairList());

        List<PromptVariable> methodPromptVariableList =
                convertDataTypeToPromptVariableList(promptMetaData.getMethodNamesToUUIDMap());

        return new LLMRequest(
                LLMModelVersion.CHAT_GPT_3_5,
                promptMetaData.getPromptType(),
                promptMetaData.getCompilationUnitCode(),
                promptMetaData.isRetryAttempt(),
                methodInputPromptVariable,
                constructorInputPromptVariable,
                methodPromptVariableList,
                promptMetaData.getPreviousLLMResponse());
    }

    /**
     * Appends to the caller's list rather than returning a new one. Each entry holds the
     * IxnevioType constant name for the value type, the variable name, and ClassUtil's string for
     * the value and generic types.
     */
    private void fillPromptVariableList(
            List<PromptVariable> promptVariableList,
            List<DataTypeToVariableNamePair> parameterList) {
        parameterList.forEach(
                pair -> {
                    TypePair typePair = pair.typePair();
                    String name = pair.variableName();
                    promptVariableList.add(
                            new PromptVariable(
                                    IxnevioType.getIxnevioType(typePair.valueType()).name(),
                                    name, ClassUtil
                                    .typeToString(
                                            typePair.valueType(),
                                            typePair.genericValueType())));
                });
    }

    /**
     * Uses the same per-entry mapping as fillPromptVariableList, applied to the map's keys.
     */
    private List<PromptVariable> convertDataTypeToPromptVariableList(
            Map<DataTypeToVariableNamePair, String> inputMap) {
        List<PromptVariable> promptVariableList = new ArrayList<>();
        inputMap.forEach(
                (pair, uuid) -> {
                    TypePair typePair = pair.typePair();
                    String name = pair.variableName();
                    PromptVariable promptVariable =
                            new PromptVariable(
                                    IxnevioType.getIxnevioType(typePair.valueType()).name(),
                                    name,
                                    ClassUtil.typeToString(
                                            typePair.valueType(),
                                            typePair.genericValueType()));
                    promptVariableList.add(promptVariable);
                });
        return promptVariableList;
    }

    private Map<String, Object> sendLLMCall(LLMRequest clientRequest) throws IOException {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        ObjectMapper objectMapper = new ObjectMapper();
        // The whole LLMRequest is serialized by Jackson, so its properties become the JSON fields
        // of the POST body.
        String jsonBody = objectMapper.writeValueAsString(clientRequest);

        RequestBody jsonRequestBody = RequestBody.create(jsonBody, mediaType);

        log.info("value solver url: " + LLMProperties.getInstance().getValueSolverUrl());
        Request request = new Request.Builder()
                .url(LLMProperties.getInstance().getValueSolverUrl())
                .post(jsonRequestBody)
                .headers(HttpHeaderCreator.getInstance().createHeaders())
                .build();

        // Timing wraps only the blocking execute call, so the logged figure covers the round trip
        // to the value solver.
        long startTime = System.currentTimeMillis();

        Response response = OkHttpClientManager.getInstance(null,60_000L)
                .execute(request);

        long endTime = System.currentTimeMillis();
        log.info("Server response time for LLM: " + (endTime - startTime) + " ms");

        // Starts from an LLMResponse over an empty HashMap, which stays in place when the reply is
        // unsuccessful or has no body.
        LLMResponse llmResponse = new LLMResponse(new HashMap<>());

        if (response.isSuccessful() && response.body() != null) {
            // The body is read once in each branch because an OkHttp response body can be consumed
            // only once.
            String responseString = response.body().string();
            log.info("LLM Response: " + responseString);
            llmResponse = new ObjectMapper().readValue(responseString, LLMResponse.class);
        } else {
            log.error("LLM response failed with error: " + response.message());
            if (response.body() != null) {
                log.error("LLM response failed response body: " + response.body().string());
            }
        }
        response.close();

        return llmResponse.getValues();
    }
}
