/*
 * Turns an OkHttp response from a language model into either a key-value map or extracted code. A
 * model-specific extractor from the factory pulls the message text out of the response.
 * parseResponse then keeps only the braced block after the "Step 6:" marker and hands it to
 * MessageContentParser, while parseLLMGeneratedCodeFromResponse passes the text to
 * OpenAIResponseCodeExtractor. Either method closes the shared response body in its finally block,
 * so call only one of them per instance.
 */
package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.core.fulltestgeneration.response.OpenAIResponseCodeExtractor;
import ai.ixnevio.core.llm.prompt.parser.MessageContentExtractor;
import ai.ixnevio.core.llm.prompt.parser.MessageContentExtractorFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;

import org.json.JSONException;

@Slf4j
public class OpenAiResponseParser {

    private final Response response;
    private final LLMModelVersion llmModelVersion;

    public OpenAiResponseParser(final Response response, final LLMModelVersion llmModelVersion) {
        this.response = response;
        this.llmModelVersion = llmModelVersion;
    }


    public LLMApiResponse parseResponse() throws JSONException, IOException {

        try {
            final MessageContentExtractor extractor = MessageContentExtractorFactory.getExtractor(llmModelVersion);
            final String messageContent = extractor.extractMessageContent(response);

            // A missing message gives a null result, but a missing marker or missing braces below
            // gives an empty map, so callers see two different empty outcomes.
            if (messageContent == null) {
                log.error("Response body is null");
                return null;
            }

            final String finalContent = extractContentWithBraces(messageContent);
            if (finalContent == null) {
                log.error("No content with braces found after Step 6:");
                return new LLMApiResponse(new HashMap<>());
            }
            final Map<String, Object> resultMap = MessageContentParser.extractKeyValuePairs(finalContent);

            return new LLMApiResponse(resultMap);
        } finally {
            closeResponseBody();
        }
    }

    public String parseLLMGeneratedCodeFromResponse() throws JSONException, IOException {
        try {
            final MessageContentExtractor extractor = MessageContentExtractorFactory.getExtractor(llmModelVersion);
            final String messageContent = extractor.extractMessageContent(response);

            if (messageContent == null) {
                return null;
            }

            return OpenAIResponseCodeExtractor.extractCode(messageContent);
        } finally {
            closeResponseBody();
        }
    }

    /**
     * Searches only from the first "Step 6:" onward and spans the first "{" to the last "}", so
     * nested objects stay whole: for "Step 2: {x} Step 6: out {"a":{"b":1}} end" it returns
     * {"a":{"b":1}}. Braces before the marker are ignored, and no marker or no braces gives null.
     */
    private static String extractContentWithBraces(final String inputString) {
        // Find the first occurrence of "Step 6:" in the input string
        final int startIndex = inputString.indexOf("Step 6:");
        if (startIndex != -1) {
            final String extractedContent = inputString.substring(startIndex);
            // Find the indexes of the first "{" and the last "}"
            final int firstCurlyBraceIndex = extractedContent.indexOf("{");
            final int lastCurlyBraceIndex = extractedContent.lastIndexOf("}");

            if (firstCurlyBraceIndex != -1 && lastCurlyBraceIndex != -1) {
                return extractedContent.substring(firstCurlyBraceIndex, lastCurlyBraceIndex + 1).trim();
            }
        }
        return null; // Return null if the string does not contain "Step 6:" or does not contain curly braces after Step 6:
    }

    /**
     * Checks for a null body first, so the finally blocks close the body only when one is present.
     */
    private void closeResponseBody() {
        if (response.body() != null) {
            response.body().close();
        }
    }

}
