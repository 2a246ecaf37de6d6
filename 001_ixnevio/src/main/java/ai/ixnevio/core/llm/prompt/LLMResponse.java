/*
 * Data holder for the value map that the value-solver service returns as JSON.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LLMResponse {
    Map<String, Object> values;
}
