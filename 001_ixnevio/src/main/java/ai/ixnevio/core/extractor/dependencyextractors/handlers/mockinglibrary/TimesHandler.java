/*
 * Applies a times(n) verification. It reads n from the integer literal of the call's first
 * parameter and looks one dependency ahead for the verified internal call. It counts INTERNAL,
 * LOCAL_VARIABLE and FIELD parameters whose exercised method matches that call by name and
 * parameters. It then adds copies of the last match until the count reaches n, and finally seeks
 * two dependencies ahead. For example, times(3) with one match adds two copies.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.DependencyExtractorsUtil;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TimesHandler implements DependencyExtractorHandler {

    private final StaticCallDependency staticCallDependency;

    @Override
    public void handleDependency(List<InputParameter> fieldInputParameters, List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
        // Only a RegularContent holding an Integer is accepted; any other content returns without
        // changes or seeking.
        Content content = staticCallDependency.getMethod().getParameters().get(0).getValue().getContent();
        if (!(content instanceof RegularContent regularContent)) {
            return;
        }
        if (!(regularContent.getValue() instanceof Integer times)) {
            return;
        }

        replicateInternalMethod(inputParameterList, inputParameterExtractorInfo, times);
    }

    /**
     * Never removes parameters: when the matches already reach or exceed the required count, for
     * example times(0), nothing is added.
     */
    private void replicateInternalMethod(List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo, int requiredNoOfTimes) {
        // We are going 1 level up here, because we need the internal call dependency
        Dependency dependency = inputParameterExtractorInfo.peekDependency(1);
        // When the next dependency is not a TransitiveCallDependency, this returns before the seek
        // at the end.
        if (!(dependency instanceof TransitiveCallDependency internalMethodDependency)) {
            return;
        }

        MethodCallInfo methodCallInfo = internalMethodDependency.getMethod();
        // Only these three parameter types are searched for earlier executions of the internal
        // method.
        List<MethodExercised> methodExercisedList = inputParameterList.stream()
                .filter(it -> it.getType() == InputParameterType.INTERNAL ||
                        it.getType() == InputParameterType.LOCAL_VARIABLE ||
                        it.getType() == InputParameterType.FIELD)
                .map(InputParameter::getMethodExercised)
                .toList();

        int noOfTimesAdded = 0;
        MethodExercised methodExercisedToReplicate = null;

        // Counts every match by name and by DependencyExtractorsUtil.compareMethodParameters. The
        // last match is the one copied.
        for (MethodExercised methodExercised : methodExercisedList) {
            if (!Objects.equals(methodExercised.getName(), methodCallInfo.getName())) {
                continue;
            }
            boolean isMatching = DependencyExtractorsUtil.compareMethodParameters(
                    methodExercised.getParameters(),
                    methodCallInfo.getParameters());
            if (isMatching) {
                methodExercisedToReplicate = methodExercised;
                noOfTimesAdded++;
            }
        }

        MethodExercised finalMethodExercisedToReplicate = methodExercisedToReplicate;
        // The template parameter is the first one whose exercised method equals the one being
        // copied. It supplies type, name, value and original-value uuid for each copy.
        InputParameter inputParameter = inputParameterList.stream()
                .filter(i -> Objects.equals(i.getMethodExercised(), finalMethodExercisedToReplicate))
                .findFirst()
                .orElse(null);

        // With no match either the template or the method is null, so the loop does not run.
        while (noOfTimesAdded < requiredNoOfTimes && methodExercisedToReplicate != null && inputParameter != null) {
            // Each copy gets uuids filled where its parameter values or return value have none.
            MethodExercised methodExercised = methodExercisedToReplicate.copy();

            methodExercised.getParameters().forEach(param ->
                    inputParameterExtractorInfo.fillUuidIfNull(param.getValue()));

            inputParameterExtractorInfo.fillUuidIfNullForResult(methodExercised.getReturnValue());

            // Each new parameter takes the template's type, name and original-value uuid, a copy
            // of its value when present, and the copied exercised method.
            InputParameter newInputParameter = new InputParameter(
                    inputParameter.getType(),
                    inputParameter.getName(),
                    methodExercised,
                    List.of(),
                    inputParameter.getValue() != null ? inputParameter.getValue().copy() : null,
                    inputParameter.getOriginalValueUuid(),
                    null);
            inputParameterList.add(newInputParameter);

            noOfTimesAdded++;
        }

        // Runs whether or not any copy was added, as long as the internal dependency was found.
        inputParameterExtractorInfo.seekDependency(2);
    }

}
