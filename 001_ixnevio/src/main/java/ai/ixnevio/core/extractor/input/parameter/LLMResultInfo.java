/*
 * Three flags describing one LLM call: attempted, succeeded, inputs used.
 */
package ai.ixnevio.core.extractor.input.parameter;

public record LLMResultInfo(boolean triedCallLLM, boolean successResponse, boolean usedLLMInputs) {
}
