/*
 * Mutable holder for one language-model request, with Lombok generating accessors and an
 * all-fields constructor; the model version may be null, and the raw response map carries the
 * model's reply.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LLMRequest  {
    @Nullable
    private LLMModelVersion llmModelVersion;

    private PromptType promptType;

    private String abstractMethod;

    private boolean isRetriedAttempt;

    private List<PromptVariable> methodInputVariables;

    private List<PromptVariable> constructorInputVariables;

    private List<PromptVariable> methodPromptVariables;

    private Map<String,Object> rawLLMResponse;

}
