// STAND-IN for the Google Cloud sign-in service, which is not rebuilt here: the token is handed over from outside.
package ai.ixnevio.core.llm.prompt.tokenretrival;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Supplies the Google Cloud access token for Vertex AI calls. The token is the one the user
 * signed in with, handed over in the GOOGLE_OAUTH_ACCESS_TOKEN environment variable (or the
 * system property of the same name); no sign-in is made from here.
 */
@Slf4j
public class GCloudTokenManager {

    static final String ACCESS_TOKEN_VARIABLE = "GOOGLE_OAUTH_ACCESS_TOKEN";

    /**
     * Throws IOException when no token was handed over.
     */
    public String getAccessToken() throws IOException {
        String token = System.getProperty(ACCESS_TOKEN_VARIABLE, System.getenv(ACCESS_TOKEN_VARIABLE));
        if (StringUtils.isBlank(token)) {
            throw new IOException("No Google Cloud access token: " + ACCESS_TOKEN_VARIABLE + " is not set");
        }
        return token.trim();
    }
}
