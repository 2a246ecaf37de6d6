/*
 * Marks as ANY each parameter of the verified method call whose value uuid equals the uuid of the
 * value that the any-style static call is expected to return. Every matching parameter is marked,
 * not only the first. The input parameter lists and the dependency cursor are left untouched.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

/*
anyString()
anyInt()
anyChar()
...
any()
anyBoolean()
...

and other any methods...
 */
@RequiredArgsConstructor
public class AnyHandler implements DependencyExtractorHandler {

    private final StaticCallDependency staticCallDependency;
    /**
     * Call whose parameters are inspected and retyped in place.
     */
    private final StaticCallDependency dependencyForMethodUnderVerification;

    @Override
    public void handleDependency(
            List<InputParameter> fieldInputParameterList,
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo) {
        Value valueExpectedToBeReturned = staticCallDependency.getValueExpectedToBeReturned();
        dependencyForMethodUnderVerification.getMethod().getParameters().forEach(p -> {
            // Objects.equals also treats two null uuids as equal, so a parameter without a uuid
            // matches an expected value without one.
            if (Objects.equals(p.getValue().getUuid(), valueExpectedToBeReturned.getUuid())) {
                p.getValue().setIxnevioType(IxnevioType.ANY);
            }
        });
    }
}
