/*
 * Holds the key-to-value map parsed from a model reply, which LLMClientManager returns as its
 * result.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class LLMApiResponse {

    @Getter
    private final Map<String, Object> resultMap;

    public LLMApiResponse(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

}
