/*
 * Sends a static call to the handler chosen by the called method's name. Each mocking or assertion
 * name such as doReturn, doThrow, mockStatic or assertThrows has its own handler, built fresh per
 * call and given the same three lists and extractor info. Any other name falls back to the
 * inherited external-call extraction. Matching is exact and case-sensitive, so a name outside the
 * listed cases always takes the default path.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary.AssertThrowsHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary.ContainsInRelativeOrderHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary.NotNullValueHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary.NullValueHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.DoNothingHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.DoReturnHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.DoThrowHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.EqualToHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.MockStaticHandler;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary.TimesHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;

public class StaticCallDependencyInputParameterExtractor extends ExternalCallDependencyInputParameterExtractor {

    /**
     * Kept with its static type so the method name and the handlers can use it without casting the
     * superclass reference.
     */
    private final StaticCallDependency staticCallDependency;

    public StaticCallDependencyInputParameterExtractor(StaticCallDependency staticCallDependency) {
        super(staticCallDependency);
        this.staticCallDependency = staticCallDependency;
    }

    @Override
    public void extractInputParameters(List<InputParameter> fieldInputParameters,
                                       List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {

        // Only the method name picks the branch; the class being called plays no part, so a call
        // named times on any class goes to TimesHandler.
        switch (staticCallDependency.getMethod().getName()) {
            case "doReturn" ->
                    new DoReturnHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            case "doNothing" ->
                    new DoNothingHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            case "doThrow" ->
                    new DoThrowHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            case "equalTo" ->
                    new EqualToHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            case "times" ->
                    new TimesHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            case "assertThrows" ->
                    new AssertThrowsHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            case "mockStatic" ->
                    new MockStaticHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            // These two handlers are built without the dependency, so their work can rely only on
            // the lists and the extractor info.
            case "nullValue" ->
                    new NullValueHandler().handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            case "notNullValue" ->
                    new NotNullValueHandler().handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            // Both ordering variants share one handler, so any distinction between relative and
            // any order must be drawn inside it.
            case "containsInRelativeOrder", "containsInAnyOrder" ->
                    new ContainsInRelativeOrderHandler(staticCallDependency).handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
            // Any unlisted static call is treated like an ordinary external call on the class it
            // targets.
            default -> super.extractInputParameters(fieldInputParameters, inputParameterList,
                    inputParameterExtractorInfo);
        }
    }
}
