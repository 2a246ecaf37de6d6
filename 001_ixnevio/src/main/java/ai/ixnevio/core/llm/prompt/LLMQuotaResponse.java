/*
 * Quota-check result: whether the user's call limit is reached and whether calls are allowed.
 */
package ai.ixnevio.core.llm.prompt;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class LLMQuotaResponse {
    private boolean limitReached;
    private boolean isLLMCallsAllowed;
}
