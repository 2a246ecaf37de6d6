/*
 * Programs a mocked method call from the dependency stream. It scans forward past eq/any argument
 * matchers. When the next dependency maps to a TransitiveCallDependencyInputParameterExtractor, it
 * advances past the matchers and that call, prepares the return values, and lets the extractor
 * attach MethodExercised entries to the copied parameters.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.DependencyExtractorsUtil;
import ai.ixnevio.core.extractor.dependencyextractors.DependencyInputParameterExtractorFactory;
import ai.ixnevio.core.extractor.dependencyextractors.TransitiveCallDependencyInputParameterExtractor;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.ArrayList;
import java.util.List;

public class MethodExercisedHandler {

    public void createMethodExercised(MethodCallInfo methodCallInfo, InputParameterExtractorInfo inputParameterExtractorInfo,
                                      List<InputParameter> copiedInputParamMethodVariableList, List<Value> returnValuesExpected) {
        List<Dependency> argDependencies = new ArrayList<>();

        // collect the argument matchers (eq/any) preceding the transitive call
        int offset = 0;
        // Example: upcoming dependencies eq, any, then a transitive call leave offset at 2,
        // argDependencies holding both matchers, and seekDependency receiving 3.
        Dependency dependency = inputParameterExtractorInfo.peekDependency(offset);
        while (dependency instanceof StaticCallDependency scd &&
                List.of("eq", "any").contains(scd.getMethod().getName())) {
            offset++;
            argDependencies.add(dependency);
            dependency = inputParameterExtractorInfo.peekDependency(offset);
        }

        var dependencyInputParameterExtractor  = DependencyInputParameterExtractorFactory.getDependencyHandler(dependency);
        // For any other kind of dependency nothing is consumed or programmed, so the scanned
        // matchers stay in the stream.
        if (dependencyInputParameterExtractor instanceof TransitiveCallDependencyInputParameterExtractor transitiveExtractor) {
            inputParameterExtractorInfo.seekDependency(offset + 1);
            var returnValueOfMethodProgrammedList = createReturnValueOfMethodProgrammed(methodCallInfo, returnValuesExpected);
            transitiveExtractor.createMethodExercised(
                    returnValueOfMethodProgrammedList, inputParameterExtractorInfo, argDependencies, copiedInputParamMethodVariableList);
        }
    }

    /**
     * A null methodCallInfo, or one without parameters, yields a single void value and ignores
     * returnValuesExpected, so only the first copied parameter gets programmed. Otherwise each
     * expected value is copied, and a copy whose content is null takes its suggested content.
     */
    private List<Value> createReturnValueOfMethodProgrammed(MethodCallInfo methodCallInfo, List<Value> returnValuesExpected) {
        List<Value> returnValuesOfMethodProgrammed = new ArrayList<>();
        if (methodCallInfo == null || methodCallInfo.getParameters().isEmpty()) {
            returnValuesOfMethodProgrammed.add(DependencyExtractorsUtil.createVoidValue());
        } else {
            for (var returnValue : returnValuesExpected) {
                var returnValueOfMethodProgrammed = returnValue.copy();
                if (returnValueOfMethodProgrammed.getContent() == null) {
                    returnValueOfMethodProgrammed.setContent(returnValueOfMethodProgrammed.getSuggestedContent());
                }
                returnValuesOfMethodProgrammed.add(returnValueOfMethodProgrammed);
            }
        }
        return returnValuesOfMethodProgrammed;
    }
}
