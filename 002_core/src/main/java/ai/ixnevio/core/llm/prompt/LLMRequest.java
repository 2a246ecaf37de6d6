/*
 * Request body that Jackson serializes and posts to the value-solver URL; Lombok generates its
 * accessors and constructor.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.List;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LLMRequest {
  @Nullable private LLMType llmType;
  private PromptType promptType;
  private String abstractMethod;
  private List<PromptVariable> promptVariables;
}
