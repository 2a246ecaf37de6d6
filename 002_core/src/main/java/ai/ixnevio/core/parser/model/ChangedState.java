/*
 * Pairs the UUID of a value's original state with the parameter name and the value it ends in,
 * using immutable getters.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.extractor.input.value.Value;

public class ChangedState {
    private String originalValueUuid;
    private String parameterName;
    private Value finalStateValue;

    /**
     * All three references are stored as given. No null checks are made.
     */
    public ChangedState(String originalValueUuid, String parameterName, Value finalStateValue) {
        this.originalValueUuid = originalValueUuid;
        this.parameterName = parameterName;
        this.finalStateValue = finalStateValue;
    }

    public String getOriginalValueUuid() {
        return originalValueUuid;
    }

    public String getParameterName() {
        return parameterName;
    }

    public Value getFinalStateValue() {
        return finalStateValue;
    }
}
