package ai.ixnevio.core.llm.prompt.tokenretrival;

import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;

/**
 * Interface for defining the strategy to retrieve tokens for different LLM
 * instances
 */
public interface APIKeyStrategy {

	/**
	 * Retrieve the token for the given LLM instance type and model version
	 * 
	 * @param llmInstanceType The LLM instance type
	 * @param llmModelVersion The LLM model version
	 * @return The token
	 */
	String retrieveApiKey(LLMInstanceType llmInstanceType, LLMModelVersion llmModelVersion);

}
