/*
 * Target instances for sendJsonRequest; LLMClientManager passes OPENAPI_AZURE.
 */
package ai.ixnevio.core.llm.prompt;

public enum OpenAPIInstance {
    OPENAI_CHATGPT,
    OPENAPI_AZURE
}
