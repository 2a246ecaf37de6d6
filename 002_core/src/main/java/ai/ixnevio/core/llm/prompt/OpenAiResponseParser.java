/*
 * Turns a chat-completion HTTP response into an LLMApiResponse. It takes the first choice's
 * message content, cuts out the JSON block after the "Step 6:" marker, and parses it with
 * MessageContentParser.
 */
package ai.ixnevio.core.llm.prompt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAiResponseParser {

	private static final Logger log = LoggerFactory.getLogger(OpenAiResponseParser.class);

	Response response;

	public OpenAiResponseParser(Response response) {
		this.response = response;
	}

	/**
	 * The finally block closes the response body whether parsing succeeds or throws.
	 */
	LLMApiResponse parseResponse() throws JSONException, IOException {
		try {
			if (response.body() == null) {
				log.error("Response body is null");
			}
			String responseBody = response.body().string();

			JSONObject jsonResponse = new JSONObject(responseBody);
			// getJSONArray and getJSONObject throw JSONException when a key is missing, and the
			// choices array must have an element at index 0.
			JSONArray choices = jsonResponse.getJSONArray("choices");
			JSONObject firstChoice = choices.getJSONObject(0);
			JSONObject message = firstChoice.getJSONObject("message");

			String content = message.getString("content");
			String contentBetweenBraces = extractContentWithBraces(content);
			// A missing marker or brace pair yields an empty result map, not an exception.
			if (contentBetweenBraces == null) {
				log.error("No content with braces found after Step 6:");
				return new LLMApiResponse(new HashMap<>());
			}
			Map<String, Object> resultsMap = MessageContentParser.extractKeyValuePairs(contentBetweenBraces);

			return new LLMApiResponse(resultsMap);

		} finally {
			if (response.body() != null) {
				response.body().close();
			}
		}
	}

	/**
	 * Extracts the text between the curly braces that start after Step 6.
	 *
	 * @param content the input string containing the content
	 * @return the content between the curly braces starting after Step 6
	 */
	private static String extractContentWithBraces(String content) {
		// Find the "Step 6:" section
		int stepSixIndex = content.indexOf("Step 6:");
		// Only the first "Step 6:" counts; the slice starts at the first "{" after it.
		if (stepSixIndex != -1) {
			String stepSixContent = content.substring(stepSixIndex);
			// Find the "{" and "}" positions after Step 6
			int openingBraceIndex = stepSixContent.indexOf("{");
			// lastIndexOf keeps nested objects whole: "Step 6: out {"a":{"b":1}} ok" gives
			// {"a":{"b":1}}.
			int closingBraceIndex = stepSixContent.lastIndexOf("}");
			if (openingBraceIndex != -1 && closingBraceIndex != -1) {
				return stepSixContent.substring(openingBraceIndex, closingBraceIndex + 1).trim();
			}
		}
		return null;
	}
}
