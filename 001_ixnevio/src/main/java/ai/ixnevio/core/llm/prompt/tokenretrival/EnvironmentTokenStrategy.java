/*
 * Reads an API key from an environment variable whose name is built from the instance type and
 * model version, returning null when it is unset or blank.
 */
package ai.ixnevio.core.llm.prompt.tokenretrival;

import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EnvironmentTokenStrategy implements TokenStrategy {

    private static final String API_KEY_ENV_PREFIX = "API_KEY_";

    @Override
    public String retrieveToken(LLMInstanceType llmInstanceType, LLMModelVersion llmModelVersion) {
        // The prefix follows the enum name with no separator, so OPENAI_CHATGPT yields
        // OPENAI_CHATGPTAPI_KEY_ followed by the model description.
        String envVarName = llmInstanceType.name() + API_KEY_ENV_PREFIX + llmModelVersion.getDescription();
        String token = System.getenv(envVarName);

        if (StringUtils.isBlank(token)) {
            log.warn("API key is missing for LLM instance {}", llmInstanceType.name());
            return null;
        }
        return token;
    }
}
