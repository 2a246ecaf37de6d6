/*
 * Picks a token source for each LLM instance type and returns the token it yields. The constructor
 * fills an EnumMap with one strategy per supported type. retrieveToken looks the type up,
 * delegates to that strategy and turns failures into IllegalArgumentException.
 */
package ai.ixnevio.core.llm.prompt.tokenretrival;

import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;

import java.util.EnumMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TokenRetriever {

    private final Map<LLMInstanceType, TokenStrategy> tokenStrategies;

    public TokenRetriever() {
        this.tokenStrategies = new EnumMap<>(LLMInstanceType.class);
        tokenStrategies.put(LLMInstanceType.CLAUDE, new GCloudTokenStrategy());
        tokenStrategies.put(LLMInstanceType.OPENAPI_AZURE, new EnvironmentTokenStrategy());
        tokenStrategies.put(LLMInstanceType.OPENAI_CHATGPT, new EnvironmentTokenStrategy());
    }

    public String retrieveToken(LLMInstanceType llmInstanceType, LLMModelVersion llmModelVersion) {
        TokenStrategy strategy = tokenStrategies.get(llmInstanceType);
        // An unregistered type fails fast instead of returning null.
        if (strategy == null) {
            throw new IllegalArgumentException("No token retrieval strategy found for LLM instance " + llmInstanceType.name());
        }
        try {
            return strategy.retrieveToken(llmInstanceType, llmModelVersion);
        } catch (Exception e) {
            log.error("Error retrieving token for LLM instance {}: {}", llmInstanceType.name(), e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
