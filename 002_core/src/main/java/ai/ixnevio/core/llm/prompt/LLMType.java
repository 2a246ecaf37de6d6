/*
 * Model names sent in an LLMRequest; CHAT_GPT_3_5 is the only one.
 */
package ai.ixnevio.core.llm.prompt;

public enum LLMType {
  CHAT_GPT_3_5
}
