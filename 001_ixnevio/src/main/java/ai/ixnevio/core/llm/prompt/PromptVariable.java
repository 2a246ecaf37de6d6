/*
 * Lombok data holder for a prompt variable's name, ixnevioType and valueType.
 */
package ai.ixnevio.core.llm.prompt;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PromptVariable {
    private String ixnevioType;
    private String name;
    private String valueType;
}
