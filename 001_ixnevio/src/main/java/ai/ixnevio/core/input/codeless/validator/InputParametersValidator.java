package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;

import java.util.List;

public class InputParametersValidator implements ConformanceValidatorBase {

    /**
     * Every validator whose apply accepts a parameter runs, not just the first, and each adds its
     * own errors.
     */
    private final List<InputParameterValidator> validators = List.of(
            DependencyInjector.getInstanceFromInjector(MockExpressionValidator.class),
            DependencyInjector.getInstanceFromInjector(InputParameterValuesConformanceValidator.class)
    );

    /**
     * Validate the provided input parameters against each input parameter validators and collect any errors found.
     *
     * @param methods   The list of method input parameters to be validated.
     * @param className The name of the class to validate against.
     * @param errors    The list to collect any validation errors.
     */
    @Override
    public void validate(List<MethodInputParameters> methods, String className, List<String> errors) {
        // Errors are tagged with the name of the test path the parameter belongs to.
        methods.forEach(method -> method.getPaths().forEach(path ->
                path.getInputParameters().forEach(inputParameter ->
                        validators.stream()
                                .filter(validator -> validator.apply(inputParameter))
                                .forEach(validator -> validator.validate(className, path.getTestPathName(), inputParameter, errors)))));
    }
}
