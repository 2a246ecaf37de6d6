/*
 * Prompt kinds; INPUT_VALUES_PROMPT is the only one the factory supports.
 */
package ai.ixnevio.core.llm.prompt;

public enum PromptType {
  INPUT_VALUES_PROMPT,
}
