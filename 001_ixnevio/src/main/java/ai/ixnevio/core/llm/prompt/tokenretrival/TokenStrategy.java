/*
 * One way to obtain an access token for an instance type and model version; implementations here
 * may return null.
 */
package ai.ixnevio.core.llm.prompt.tokenretrival;

import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;

public interface TokenStrategy {
    String retrieveToken(LLMInstanceType llmInstanceType, LLMModelVersion llmModelVersion);
}
