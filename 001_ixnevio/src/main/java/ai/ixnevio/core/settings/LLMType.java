/*
 * LLM usage modes; isEnabled is false only for NONE.
 */
package ai.ixnevio.core.settings;

public enum LLMType {
    FULL,
    SMT_PLUS_LLM,
    NONE;

    public boolean isEnabled() {
        return (this == SMT_PLUS_LLM) || this == FULL;
    }
}
