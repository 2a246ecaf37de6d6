/*
 * Contract for validators that append error messages for a class's method input parameters.
 */
package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;

import java.util.List;

public interface ConformanceValidatorBase {
    void validate(List<MethodInputParameters> pip, String className, List<String> errors);
}
