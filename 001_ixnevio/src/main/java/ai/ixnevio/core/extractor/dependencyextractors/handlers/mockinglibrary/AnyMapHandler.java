/*
 * Handles an anyMap() matcher inside a verified call. It finds the first parameter of that call
 * whose value uuid matches the uuid of the matcher's expected return value. That parameter's
 * content is then replaced with a CollectionContent holding one exercised entry. The entry is
 * named after the parameter. Its value is a new, empty COLLECTION with the parameter's value type
 * and generic type. If no parameter matches, nothing changes.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/*
anyMap()
 */
@RequiredArgsConstructor
public class AnyMapHandler implements DependencyExtractorHandler {

    private final StaticCallDependency staticCallDependency;
    private final StaticCallDependency dependencyForMethodUnderVerification;

    @Override
    public void handleDependency(
            List<InputParameter> fieldInputParameterList,
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo) {
        Value valueExpectedToBeReturned = staticCallDependency.getValueExpectedToBeReturned();
        // Only the first parameter with a matching uuid is used, even if several match.
        Optional<ParameterInfo> parameterInfoOptional = dependencyForMethodUnderVerification.getMethod().getParameters().stream().
            filter(p -> Objects.equals(p.getValue().getUuid(), valueExpectedToBeReturned.getUuid())).findFirst();
        if (parameterInfoOptional.isPresent()) {
            CollectionContent collectionContent = getCollectionContent(parameterInfoOptional);
            parameterInfoOptional.get().getValue().setContent(collectionContent);
        }

    }

    /**
     * Returns null for an empty Optional, although handleDependency calls it only when a value is
     * present.
     */
    private static CollectionContent getCollectionContent(Optional<ParameterInfo> parameterInfoOptional) {
        if (parameterInfoOptional.isPresent()) {
            var parameterInfo = parameterInfoOptional.get();
            // The inner value is an empty COLLECTION of the parameter's own value type. Its
            // generic type is carried over so the entry keeps the parameter's declared shape.
            var value = new Value(IxnevioType.COLLECTION,
                    new CollectionContent(parameterInfo.getValue().getValueType(), List.of(), List.of()),
                    parameterInfo.getValue().getValueType(), parameterInfo.getValue().getGenericValueType());
            // Gives the entry a uuid derived from the parameter name. For example, a parameter
            // named "headers" yields "headers-copy".
            value.setUuid(parameterInfo.getName() + "-copy");
            // The outer content has exactly one entry, the value built above, with an empty second
            // list.
            return new CollectionContent(parameterInfo.getValue().getValueType(), List.of(
                new ParameterExercised(parameterInfo.getName(), value)
            ), List.of());
        }
        return null;
    }
}
