/*
 * Defines the single operation that turns an HTTP response into its message text.
 */
package ai.ixnevio.core.llm.prompt.parser;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;

public interface MessageContentExtractor {
    String extractMessageContent(Response response) throws JSONException, IOException;
}
