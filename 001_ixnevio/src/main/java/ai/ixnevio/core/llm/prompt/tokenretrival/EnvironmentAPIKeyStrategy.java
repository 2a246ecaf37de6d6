package ai.ixnevio.core.llm.prompt.tokenretrival;

import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This class implements the APIKeyStrategy interface to retrieve the API key
 * from the environment variables. 
 */
@Slf4j
public class EnvironmentAPIKeyStrategy implements APIKeyStrategy {

	private static final String API_KEY_ENV_PREFIX = "API_KEY_";

	/**
	 * Retrieve the API key from the environment variables
	 *
	 * @param llmInstanceType The LLM instance type
	 * @param llmModelVersion The LLM model version
	 * @return The API key
	 */
	@Override
	public String retrieveApiKey(LLMInstanceType llmInstanceType, LLMModelVersion llmModelVersion) {
		// No separator goes before the prefix. For example, CLAUDE with a description of v3 reads
		// CLAUDEAPI_KEY_v3.
		String envVarName = llmInstanceType.name() + API_KEY_ENV_PREFIX + llmModelVersion.getDescription();
		String token = System.getenv(envVarName);
		// Null, empty or whitespace-only values all count as missing. They give null instead of an
		// exception, so callers must handle null.
		if (StringUtils.isBlank(token)) {
			log.warn("API key is missing for LLM instance {}", llmInstanceType.name());
			return null;
		} else {
			return token;
		}
	}

}
