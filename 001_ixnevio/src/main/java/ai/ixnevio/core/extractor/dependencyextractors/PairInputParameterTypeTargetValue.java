/*
 * Holds an input parameter type together with a target value; Lombok generates the constructor
 * taking both and one getter each, with no setters.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PairInputParameterTypeTargetValue {

    private InputParameterType inputParameterType;
    private Value targetValue;
}
