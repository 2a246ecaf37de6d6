/*
 * Sends a method's code and its typed input variables to an LLM and returns the generated values
 * as a map. handleApiCallToLLM picks a route from a system property. The default route posts a
 * JSON LLMRequest to the configured value-solver URL. The plugin route builds a prompt locally and
 * hands it to LLMClientManager. Both routes log failures and return an empty map instead of
 * throwing.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.common.HttpHeaderCreator;
import ai.ixnevio.common.http.OkHttpClientManager;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMApiService {

    private static final Logger log = LoggerFactory.getLogger(LLMApiService.class);
    /**
     * Used only to resolve each parameter's type name to an IxnevioType when building server
     * requests.
     */
    private final ClassLoader classLoader;

    public LLMApiService(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

	public Map<String, Object> handleApiCallToLLM(String abstractMethod,
			List<Pair<Pair<String, String>, String>> inputParameters, PromptType promptType) {
		Map<String, Object> llmResult = Map.of();
		// BooleanUtils.toBoolean gives true for values such as "true", "yes" or "on" in any case,
		// and false when the property is unset, so the server route is the default.
		boolean isPlugin = BooleanUtils.toBoolean(System.getProperty("isRunIdeForUITests"));
		if (!isPlugin)
			llmResult = sendLLMCallFromServer(abstractMethod, inputParameters, promptType, llmResult);
		else
			llmResult = sendLLMCallFromPlugin(abstractMethod, inputParameters, promptType, llmResult);
		
		return llmResult;
	}

	/**
	 * Only IllegalArgumentException is caught here: it covers an unsupported prompt type and the
	 * empty variables or code that InputValuesPromptGenerator rejects, while other runtime
	 * exceptions propagate.
	 */
	private static Map<String, Object> sendLLMCallFromPlugin(String abstractMethod,
			List<Pair<Pair<String, String>, String>> inputParameters, PromptType promptType,
			Map<String, Object> llmResult) {
		LLMClientManager llmClientManager = new LLMClientManager();
		PromptAttributes promptAttributes = new PromptAttributes(abstractMethod, inputParameters);
		PromptGenerator promptGenerator = PromptGeneratorFactory.getPromptGenerator(promptType);
		try {
			// The prompt and the output-format instruction are built from the same parameter list;
			// when an exception is caught, the llmResult passed in is returned unchanged.
			llmResult = llmClientManager.getResultList(promptGenerator.generatePrompt(
					promptAttributes),promptGenerator.generatePromptOutputFormat(promptAttributes.getInputParameters()));
		} catch (IllegalArgumentException e) {
			log.error("An Exception occurred: " + e.getMessage(), e);
		}
		return llmResult;
	}

	private Map<String, Object> sendLLMCallFromServer(String abstractMethod,
			List<Pair<Pair<String, String>, String>> inputParameters, PromptType promptType,
			Map<String, Object> llmResult) {
		// Catching every Exception turns I/O, Jackson and runtime failures into a logged error and
		// the caller's fallback map.
		try {
			llmResult = doSendLLMCallToBackend(abstractMethod, inputParameters, promptType);
		} catch (Exception e) {
			log.error("error in LLM backend Call", e);
		}
		return llmResult;
	}

    public Map<String, Object> doSendLLMCallToBackend(String compilationUnit, List<Pair<Pair<String, String>, String>> inputParameters,
                                                      PromptType promptType) throws IOException {
        LLMRequest llmRequest = createRequest(compilationUnit, inputParameters, promptType);
        return sendLLMCall(llmRequest);
    }

    /**
     * Each parameter ((t1, t2), name) becomes a PromptVariable made of the IxnevioType enum name
     * of t1, the name, and the rendered type string, and the model is fixed to CHAT_GPT_3_5.
     */
    private LLMRequest createRequest(String compilationUnit, List<Pair<Pair<String, String>, String>> inputParameters, PromptType promptType) {
        List<PromptVariable> promptVariables = new ArrayList<>();
        inputParameters
                .forEach(parameter -> {
                    Pair<String, String> inputType = parameter.getLeft();
                    String inputValue = parameter.getRight();
                    promptVariables.add(new PromptVariable(
                            IxnevioType.getIxnevioType(classLoader, inputType.getLeft()).name(),
                            inputValue,
                            ClassUtil.typeToString(inputType.getLeft(), inputType.getRight())));
                });

        return new LLMRequest(LLMType.CHAT_GPT_3_5, promptType, compilationUnit, promptVariables);
    }

    /**
     * Posts the request as UTF-8 JSON and returns the values map from the reply; on a non-2xx
     * status or a missing body the map stays empty and the error is logged.
     */
    private Map<String, Object> sendLLMCall(LLMRequest llmRequest) throws IOException {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonLLMRequestBody = objectMapper.writeValueAsString(llmRequest);
        RequestBody requestBody = RequestBody.create(jsonLLMRequestBody, mediaType);

        String value_solver_url = LLMProperties.getInstance().getValueSolverUrl();
        log.info("value solver url: " + value_solver_url);
        Request request = new Request.Builder()
                .url(value_solver_url)
                .post(requestBody)
                .headers(HttpHeaderCreator.getInstance().createHeaders())
                .build();

        long startTime = System.currentTimeMillis();

        // Blocking call; the milliseconds measured around it are logged.
        Response response = OkHttpClientManager.getInstance(null, 60000L).execute(request);

        long endTime = System.currentTimeMillis();

        // Print the response time
        log.info("Server response time for LLM: " + ((endTime - startTime)) + " ms");
        LLMResponse llmResponse = new LLMResponse(new HashMap<>());
        if (response.isSuccessful() && response.body() != null) {
            // A response body can be read only once, so it is kept in bodyStr for both logging and
            // parsing.
            String bodyStr = response.body().string();
            log.info("LLM Rssponse: " + bodyStr);
            ObjectMapper mapper = new ObjectMapper();
            // The reply must be a JSON object whose values field holds the result map.
            llmResponse = mapper.readValue(bodyStr, LLMResponse.class);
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
