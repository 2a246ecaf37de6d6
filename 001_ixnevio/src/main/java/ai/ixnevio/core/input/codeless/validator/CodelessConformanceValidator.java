package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.parser.asm.metadata.ClassMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CodelessConformanceValidator {
    public static CodelessConformanceValidator getInstance() {
        return DependencyInjector.getInstanceFromInjector(CodelessConformanceValidator.class);
    }

    /**
     * Validators run in this order and all append to one error list, so messages come out grouped
     * by validator.
     */
    private final List<ConformanceValidatorBase> validators = List.of(
            DependencyInjector.getInstanceFromInjector(ConstructorValidator.class),
            DependencyInjector.getInstanceFromInjector(TargetMethodsValidator.class),
            DependencyInjector.getInstanceFromInjector(InputParametersValidator.class)
    );

    /**
     * Validate the provided test input parameters against various validators and return a list of errors.
     *
     * @param testInputParameters The test input parameters to be validated.
     * @param className           The name of the class being validated.
     * @return A list of errors found during validation, or an empty list if no errors.
     */
    public List<String> validate(TestInputParameters testInputParameters, String className) {
        ClassMetadata classMetadata = MethodMetadataExtractorCache.getInstance()
                .getClassMetadata(className, false, false);
        List<String> errors = new ArrayList<>();

        // An unknown class stops validation at once with this single error, and no validator runs.
        if (classMetadata == null) {
            errors.add("Class not found with full name: " + className);
            return errors;
        }

        validators.forEach(validator -> validator.validate(testInputParameters.getMethods(), className, errors));

        return errors;
    }
}
