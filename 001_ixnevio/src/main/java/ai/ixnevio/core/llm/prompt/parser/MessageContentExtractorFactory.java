package ai.ixnevio.core.llm.prompt.parser;

import ai.ixnevio.core.llm.prompt.LLMModelVersion;

import lombok.experimental.UtilityClass;

/**
 * This class provides a factory for creating {@link MessageContentExtractor} instances
 * based on the specified {@link LLMModelVersion}. It ensures that the correct extractor 
 * is returned for parsing content from different LLM model responses.
 */
@UtilityClass
public class MessageContentExtractorFactory {

    /**
     * Returns the appropriate {@link MessageContentExtractor} for the given LLM type.
     *
     * @param llmModelVersion the type of LLM for which a {@link MessageContentExtractor} is required
     * @return a {@link MessageContentExtractor} instance for the specified {@link LLMModelVersion}
     * @throws IllegalArgumentException if the provided {@link LLMModelVersion} is unsupported
     */
    public static MessageContentExtractor getExtractor(LLMModelVersion llmModelVersion) {
        // Each call returns a new extractor. Only the two listed versions are supported; any other
        // version throws IllegalArgumentException, and a null version throws NullPointerException
        // from the switch.
        return switch (llmModelVersion) {
            case CHAT_GPT_4_0 -> new ChatGPT40MessageContentExtractor();
            case SONET_3_5 -> new Sonet35MessageContentExtractor();
            default -> throw new IllegalArgumentException("Unsupported LLM type: " + llmModelVersion);
        };
    }
}
