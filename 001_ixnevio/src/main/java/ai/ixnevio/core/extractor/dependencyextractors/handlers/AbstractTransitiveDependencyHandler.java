/*
 * Base for transitive call handlers. It acts only on a call named thenThrow, passing that call's
 * first argument value, with the input parameters and extractor info, to a ThenThrowHandler; any
 * other name does nothing.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.ThenThrowHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class AbstractTransitiveDependencyHandler {
    protected final TransitiveCallDependency transitiveCallDependency;

    public void handleTransitiveCallDependency(List<InputParameter> inputParameterList,
                                               InputParameterExtractorInfo inputParameterExtractorInfo) {
        var methodName = transitiveCallDependency.getMethod().getName();
        if ("thenThrow".equals(methodName)) {
            // A thenThrow call recorded with no arguments throws IndexOutOfBoundsException here.
            var returnValue = transitiveCallDependency.getMethod().getParameters().get(0).getValue();
            new ThenThrowHandler(transitiveCallDependency).handleThenThrow(inputParameterList, inputParameterExtractorInfo, returnValue);

        }
    }


}
