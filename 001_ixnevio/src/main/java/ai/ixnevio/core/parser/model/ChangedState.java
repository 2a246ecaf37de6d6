/*
 * Holds the final value a parameter reached, along with the uuid of its original value. It is set
 * only through the constructor and read through getters.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.extractor.input.value.Value;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ChangedState {

    private String originalValueUuid;

    private String parameterName;

    private Value finalStateValue;


}
