package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.common.HttpHeaderCreator;
import ai.ixnevio.common.http.OkHttpClientManager;
import ai.ixnevio.core.fulltestgeneration.ClaudeSonetLLMResponse;
import ai.ixnevio.core.fulltestgeneration.SonetFTCGClientRequest;
import ai.ixnevio.core.fulltestgeneration.TestFileProcessor;
import ai.ixnevio.core.fulltestgeneration.request.TestFileData;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;
import ai.ixnevio.core.llm.prompt.LLMProperties;
import ai.ixnevio.core.llm.prompt.PromptType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Service responsible for sending requests to the LLM backend for generating unit tests.
 * <p>
 * This class constructs a request from the provided context and sends it to the backend
 * for code generation, returning the test code from the LLM response.
 */
@Slf4j
public class LLMBackendService {

    /**
     * Sends a request to the LLM backend for code generation based on the given prompt context.
     *
     * @param promptGeneratorContext the context containing the necessary data to generate the prompt.
     * @return the generated test code from the backend response.
     * @throws IOException If there is an issue during the request or response handling.
     */
    public String doSendLLMCallToBackend(PromptGeneratorContext promptGeneratorContext) throws IOException {
        SonetFTCGClientRequest clientRequest = createRequest(promptGeneratorContext);
        return sendLLMCall(clientRequest);
    }

    /**
     * Creates a client request from the provided prompt context.
     * <p>
     * The request includes the model version, class name, source file data, existing test file data, etc.
     *
     * @param promptGeneratorContext the context used to generate the prompt details.
     * @return a {@link SonetFTCGClientRequest} object ready to be sent to the LLM.
     */
    private SonetFTCGClientRequest createRequest(PromptGeneratorContext promptGeneratorContext) {

        // When no existing test file data is found, its name and content are sent as null.
        Optional<TestFileData> testFileData = new TestFileProcessor(promptGeneratorContext.testPathNames(), promptGeneratorContext.ixnevioGeneratedTestFilePath()).process();
        String testFileName = testFileData.map(TestFileData::fileName).orElse(null);
        String testFileContent = testFileData.map(TestFileData::fileContent).orElse(null);

        return new SonetFTCGClientRequest(
                LLMModelVersion.SONET_3_5,
                promptGeneratorContext.className(),
                promptGeneratorContext.sourceFileCode(),
                testFileName,
                testFileContent,
                PromptType.FULL_TEST_CODE_GENERATION_VERTEX_AI
        );
    }

    /**
     * Sends the constructed request to the LLM backend and processes the response.
     * <p>
     * The response is expected to be in JSON format, which is parsed to extract the generated
     * test code. If the response is not successful, an error is logged and an empty response is returned.
     *
     * @param clientRequest the request object containing all necessary data for the backend.
     * @return the generated test code from the backend response, or an empty string if the call fails.
     * @throws IOException If there is an error during the HTTP request or response parsing.
     */
    private String sendLLMCall(SonetFTCGClientRequest clientRequest) throws IOException {
        // The request body is sent as UTF-8 JSON.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonBody = objectMapper.writeValueAsString(clientRequest);

        RequestBody jsonRequestBody = RequestBody.create(jsonBody, mediaType);

        // The URL is read from LLMProperties on every call, and the same value is used for the
        // request below.
        log.info("value solver url: {}", LLMProperties.getInstance().getValueSolverUrl());

        Request request = new Request.Builder()
                .url(LLMProperties.getInstance().getValueSolverUrl())
                .post(jsonRequestBody).headers(HttpHeaderCreator.getInstance().createHeaders())
                .build();
        // Times only the execute call. Reading and parsing the body fall outside the logged
        // figure.
        long startTime = System.currentTimeMillis();
        Response response = OkHttpClientManager.getInstance(null, 120000L).execute(request);
        long endTime = System.currentTimeMillis();
        log.info("Server response time for LLM: {} ms", endTime - startTime);
        // A placeholder built from an empty string. A non-success status or a missing body returns
        // its code instead of throwing.
        ClaudeSonetLLMResponse llmResponse = new ClaudeSonetLLMResponse("");
        if (response.isSuccessful() && response.body() != null) {
            // An OkHttp body can be read only once, so each branch reads it a single time.
            String responseString = response.body().string();
            // Malformed JSON throws a Jackson exception, which is an IOException. On the server
            // path, LLMApiService turns it into an empty result.
            llmResponse = new ObjectMapper().readValue(responseString, ClaudeSonetLLMResponse.class);
        } else {
            log.error("LLM response failed with error: {}", response.message());
            if (response.body() != null) {
                log.error("LLM response failed response body: {}", response.body().string());
            }
        }
        // Closing releases the connection. The body has already been consumed by this point.
        response.close();
        return llmResponse.getFullTestCode();
    }
}
