/*
 * Pulls the text blocks out of an HTTP response whose JSON body holds a content array and joins
 * them into one string.
 */
package ai.ixnevio.core.llm.prompt.parser;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class Sonet35MessageContentExtractor implements MessageContentExtractor {

    private static final String CONTENT_KEY = "content";
    private static final String TYPE_KEY = "type";
    private static final String TEXT_TYPE = "text";
    private static final String TEXT_KEY = "text";

    @Override
    public String extractMessageContent(Response response) throws JSONException, IOException {
        // A missing body is logged and yields null, not an empty string, so callers see two
        // different empty outcomes.
        if (response.body() == null) {
            log.error("Response body is null");
            return null;
        }

        String jsonResponse = response.body().string();
        JSONObject responseJson = new JSONObject(jsonResponse);
        JSONArray contentArray = responseJson.getJSONArray(CONTENT_KEY);

        StringBuilder extractedText = new StringBuilder();
        // Only elements whose type is text contribute, appended in array order with no separator;
        // e.g. text "Hi", an element of another type, then text " there" gives "Hi there", and an
        // empty array gives "". A missing content array, type key or text key throws
        // JSONException.
        for (int i = 0; i < contentArray.length(); i++) {
            JSONObject contentObject = contentArray.getJSONObject(i);
            if (TEXT_TYPE.equals(contentObject.getString(TYPE_KEY))) {
                extractedText.append(contentObject.getString(TEXT_KEY));
            }
        }
        return extractedText.toString();
    }
}
