/*
 * Model choices with display descriptions; the requests built by LLMApiService and
 * LLMClientManager use CHAT_GPT_3_5.
 */
package ai.ixnevio.core.llm.prompt;

import lombok.Getter;

@Getter
public enum LLMModelVersion {
  CHAT_GPT_3_5("GPT-3.5"),
  CHAT_GPT_4_0("GPT-4.0"),
  SONET_3_5("SONET_3_5");

  private final String description;

  LLMModelVersion(String description) {
    this.description = description;
  }

}
