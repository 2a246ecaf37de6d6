package ai.ixnevio.core.llm.prompt;

/**
 * Only INPUT_VALUES_PROMPT and WRONG_PATH_CORRECTION_RETRY_PROMPT have a generator in
 * PromptGeneratorFactory. FULL_TEST_CODE_GENERATION_VERTEX_AI asks the backend for a whole test
 * file (LLMBackendService); its prompt is built by the backend.
 */
public enum PromptType {
    INPUT_VALUES_PROMPT,
    EMPTY_RESPONSE_RETRY_PROMPT,
    PARSING_ERROR_RETRY_PROMPT,
    WRONG_PATH_CORRECTION_RETRY_PROMPT,
    FULL_TEST_CODE_GENERATION_VERTEX_AI
}
