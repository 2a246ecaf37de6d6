/*
 * Gets a bearer token from a new GCloudTokenManager on every call and ignores the model version; a
 * blank token or an IOException is logged and becomes null instead of propagating.
 */
package ai.ixnevio.core.llm.prompt.tokenretrival;

import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class GCloudTokenStrategy implements TokenStrategy {

    @Override
    public String retrieveToken(LLMInstanceType llmInstanceType, LLMModelVersion llmModelVersion) {
        try {
            String token = new GCloudTokenManager().getAccessToken();
            if (!StringUtils.isBlank(token)) {
                return token;
            }
            log.warn("Failed to obtain Bearer token for LLM instance {}", llmInstanceType.name());
            return null;
        } catch (IOException ioException) {
            log.error("Error occurred while fetching Bearer token: ", ioException);
            return null;
        }
    }
}
