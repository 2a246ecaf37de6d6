/*
 * Model providers; LLMProperties reads an LLM_<name>_URL key for each constant.
 */
package ai.ixnevio.core.llm.prompt;

public enum LLMInstanceType {
  OPENAI_CHATGPT,
  OPENAPI_AZURE,
  CLAUDE
}
