package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.extractor.input.value.Value;

import java.util.List;

/** Represents a project class to validate documented test against.
 * @param className The name of the class being validated.
 * @param testPathName The name of the test path being validated.
 * @param errors The list to collect any validation errors.
 * @param valueReturned The value returned from the test path.
 */
public record ContentConformanceValidatorContext(String className, String testPathName, List<String> errors, Value valueReturned) {
}
