/*
 * Immutable holder tying a variable name and its Value to a uuid string.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.extractor.input.value.Value;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class LLMMethodParameter {
    private final String uuid;
    private final String variableName;
    private final Value value;
}
