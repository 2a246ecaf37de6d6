/*
 * Abstract base for handlers of then-style stubbing calls captured as a TransitiveCallDependency.
 * Its handleDependency does nothing, so subclasses such as ThenThrowHandler work only through
 * their own public methods.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public abstract class ThenAbstractHandler implements DependencyExtractorHandler {

    /**
     * The then-style call this handler was built for.
     */
    protected final TransitiveCallDependency transitiveCallDependency;

    @Override
    public void handleDependency(List<InputParameter> fieldInputParameters, List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
        // intentionally does nothing
    }

}
