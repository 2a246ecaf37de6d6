/*
 * Records a field's name and the value it ended with, plus a verification flag left out of JSON.
 * The flag starts false, and the only way to change it is markHasReadMethodForVerification, which
 * sets it to true.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.extractor.input.value.Value;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

@Getter
public class FieldChanged {

    private final String fieldName;

    private final Value finalStateValue;

    @JsonIgnore
    private boolean hasReadMethodForVerification = false;

    public FieldChanged(String fieldName, Value finalStateValue) {
        this.fieldName = fieldName;
        this.finalStateValue = finalStateValue;
    }

    /**
     * There is no way to clear the flag once it is set.
     */
    public void markHasReadMethodForVerification() {
        this.hasReadMethodForVerification = true;
    }

}
