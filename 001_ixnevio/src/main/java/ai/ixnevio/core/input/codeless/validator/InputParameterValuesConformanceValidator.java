package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.ConformanceValidatorContent;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;

import com.google.inject.Inject;

import java.util.List;

public class InputParameterValuesConformanceValidator implements InputParameterValidator {

    @Inject
    private ContentConformanceValidatorVisitor contentConformanceValidatorVisitor;
    @Inject
    private ValueTypeValidator valueTypeValidator;

    /**
     * Applies the validation to every input parameter.
     *
     * @param inputParameter The input parameter to be validated.
     * @return Always returns true
     */
    @Override
    public boolean apply(InputParameter inputParameter) {
        return true;
    }

    /**
     * Validates the provided input parameter against class metadata.
     * The types of all of the inputParameter's values are checked to exist in the target project.
     * Value contents that support conformance validation are checked to exist in the target project.
     *
     * @param className      The name of the class to validate against.
     * @param testPathName   The name of the test path being validated.
     * @param inputParameter The input parameter to be validated.
     * @param errors         The list to collect any validation errors.
     */
    @Override
    public void validate(String className, String testPathName, InputParameter inputParameter, List<String> errors) {
        // Checks every value the parameter holds, not just its top-level value.
        inputParameter.getAllValues().forEach(v -> {
            // The type check always runs, so one value can produce both a type error and a content
            // error.
            validateValueTypes(className, testPathName, errors, v);
            Content content = v.getContent();
            // Content that does not implement ConformanceValidatorContent gets only the type
            // check.
            if (content instanceof ConformanceValidatorContent conformanceValidatorContent) {
                conformanceValidatorContent.accept(new ContentConformanceValidatorContext(className, testPathName, errors, v),
                        contentConformanceValidatorVisitor);
            }
        });
    }

    void validateValueTypes(String className, String testPathName, List<String> errors, Value v) {
        String valueType = v.getValueType();
        valueTypeValidator.validateOneValueType(className, testPathName, errors, v.getUuid(), valueType);
        // Each class found in the generic type is checked as a type of its own, and is reported
        // under the same value UUID.
        ClassUtil.extractGenericsClasses(v.getGenericValueType()).forEach(genericType ->
                valueTypeValidator.validateOneValueType(className, testPathName, errors, v.getUuid(), genericType));
    }

}
