package ai.ixnevio.core.llm.prompt.parser;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer of a chat completions call: the message content of the first choice.
 */
@Slf4j
public class ChatGPT40MessageContentExtractor implements MessageContentExtractor {

    private static final String CHOICES_KEY = "choices";
    private static final String MESSAGE_KEY = "message";
    private static final String CONTENT_KEY = "content";

    @Override
    public String extractMessageContent(Response response) throws JSONException, IOException {
        // A missing body gives null, as in Sonet35MessageContentExtractor.
        if (response.body() == null) {
            log.error("Response body is null");
            return null;
        }

        // string() consumes the body, so the response cannot be read again afterwards.
        JSONObject responseJson = new JSONObject(response.body().string());
        // Throws JSONException if "choices" is missing or empty or the first choice has no
        // message content.
        JSONArray choices = responseJson.getJSONArray(CHOICES_KEY);
        return choices.getJSONObject(0).getJSONObject(MESSAGE_KEY).getString(CONTENT_KEY);
    }
}
