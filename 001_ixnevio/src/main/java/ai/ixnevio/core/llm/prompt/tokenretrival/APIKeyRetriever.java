package ai.ixnevio.core.llm.prompt.tokenretrival;

import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;

import java.util.EnumMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * This class is responsible for retrieving the API keys for different LLM
 * instances based on their type.
 */
@Slf4j
public class APIKeyRetriever {

	private final Map<LLMInstanceType, APIKeyStrategy> apiKeyStrategyMap = new EnumMap<>(LLMInstanceType.class);

	/**
	 * Only these three instance types have a strategy. Any other type fails at the null check
	 * below, and all three read from the environment.
	 */
	public APIKeyRetriever() {
		apiKeyStrategyMap.put(LLMInstanceType.CLAUDE, new EnvironmentAPIKeyStrategy());
		apiKeyStrategyMap.put(LLMInstanceType.OPENAPI_AZURE, new EnvironmentAPIKeyStrategy());
		apiKeyStrategyMap.put(LLMInstanceType.OPENAI_CHATGPT, new EnvironmentAPIKeyStrategy());
	}

	/**
	 * Retrieve the API key for the given LLM instance type and model version.
	 *
	 * @param llmInstanceType The LLM instance type
	 * @param llmModelVersion The LLM model version
	 * @return The API key
	 */
	public String retrieveApiKey(LLMInstanceType llmInstanceType, LLMModelVersion llmModelVersion) {
		APIKeyStrategy strategy = apiKeyStrategyMap.get(llmInstanceType);
		if (strategy == null) {
			throw new IllegalArgumentException("No token retrieval strategy found for LLM instance " + llmInstanceType.name());
		}
		// A strategy may return null without throwing; the environment strategy does this for a
		// blank key. That null reaches the caller unchanged.
		try {
			return strategy.retrieveApiKey(llmInstanceType, llmModelVersion);
		} catch (Exception e) {
			log.error("Error retrieving token for LLM instance {}: {}", llmInstanceType.name(), e.getMessage());
			// Only the message is kept, so the original exception's type and stack trace are lost
			// here.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
