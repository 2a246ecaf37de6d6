/*
 * Handles an equalTo matcher that follows an assertThat call. If the assertThat argument is the
 * method result, the RESULT parameter is rewritten to the expected value. Otherwise a
 * state-verification parameter is added. It tries, in order, an asserted INPUT parameter, an INPUT
 * collection checked against 0, and a getter on the target object that maps to a field.
 * handleDependency is the entry point, and the private methods are its helpers, each changing the
 * shared inputParameterList in place.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.DependencyInputParameterUtil;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class EqualToHandler implements DependencyExtractorHandler {

    /**
     * The equalTo call itself; its first parameter's value is the expected value in every branch.
     */
    private final StaticCallDependency staticCallDependency;

    @Override
    public void handleDependency(List<InputParameter> fieldInputParameters, List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {

        // Only the first RESULT parameter is used. With none there is nothing to compare, so the
        // call returns without changes.
        InputParameter result = inputParameterList.stream()
                .filter(it -> it.getType().equals(InputParameterType.RESULT))
                .findFirst()
                .orElse(null);

        if (result == null) {
            return;
        }

        // The peeked dependency must be a static call named assertThat. Any other dependency ends
        // handling with no changes and no seek.
        Dependency dependency = inputParameterExtractorInfo.peekDependency();
        if (!(dependency instanceof StaticCallDependency assertThat)) {
            return;
        }

        if (!assertThat.getMethod().getName().equals("assertThat")) {
            return;
        }

        // Both the equalTo and the assertThat calls are read at index 0, so each needs at least
        // one parameter.
        Value equalToParamValue = staticCallDependency.getMethod().getParameters().get(0).getValue();
        ParameterInfo parameterInfo = assertThat.getMethod().getParameters().get(0);
        Value assertionValue = parameterInfo.getValue();
        Value resultValue = result.getValue();

        // The assertion is on the result when its argument is named result or shares the result's
        // uuid, either directly or through its original uuid. For example, an argument with
        // originalUuid u1 matches a result with uuid u1 even if its own uuid differs. Only when
        // all three tests fail is state verified instead.
        boolean shouldCheckStateVerification = !"result".equals(parameterInfo.getVariableName())
                && !Objects.equals(assertionValue.getUuid(), resultValue.getUuid())
                && !Objects.equals(assertionValue.getOriginalUuid(), resultValue.getUuid());

        if (shouldCheckStateVerification) {
            addStateVerificationParameter(assertThat, inputParameterList, inputParameterExtractorInfo);
        } else {
            updateResultValue(inputParameterList, result, inputParameterExtractorInfo, equalToParamValue);
        }

    }

    /**
     * Copies the expected value onto the result value in place. It then syncs type information
     * into every nested value, in any input parameter, that has the result's final uuid.
     */
    private void updateResultValue(List<InputParameter> inputParameterList, InputParameter result, InputParameterExtractorInfo inputParameterExtractorInfo, Value value) {
        Value resultValue = result.getValue();
        // A parameter named target on the equalTo call means the result is the tested object
        // itself. The result drops its content and becomes a THIS value with the fixed uuid
        // targetClassObject, and the propagation loop is skipped.
        if (isTargetParameterPresent()) {
            resultValue.setUuid("targetClassObject");
            resultValue.setContent(null);
            resultValue.setSuggestedContent(null);
            resultValue.setIxnevioType(IxnevioType.THIS);
            return;
        }
        // An EXCEPTION result keeps its IxnevioType; every other result takes the expected value's
        // type.
        if (resultValue.getIxnevioType() != IxnevioType.EXCEPTION) {
            resultValue.setIxnevioType(value.getIxnevioType());
        }
        // Array and basic primitive results keep their value type. Other results take the expected
        // value's type, and its generic type only when that is non-null, so an existing generic
        // type is not replaced by null.
        if (resultValue.getIxnevioType() != IxnevioType.ARRAY && !TypeUtil.isBasicPrimitiveType(resultValue.getValueType())) {
            resultValue.setValueType(value.getValueType());

            if (value.getGenericValueType() != null) {
                resultValue.setGenericValueType(value.getGenericValueType());
            }
        }
        // A null expected uuid leaves the result's uuid unchanged; that uuid is the one matched in
        // the propagation loop below.
        if (value.getUuid() != null) {
            resultValue.setUuid(value.getUuid());
        }

        // Null expected content keeps the result's existing content and skips uuid filling and
        // THIS handling.
        Content content = value.getContent();
        if (content != null) {
            resultValue.setContent(content);

            // Uuids are filled in before handleIxnevioTypeTHIS walks every nested value.
            inputParameterExtractorInfo.fillUuidIfNullForResult(resultValue);
            resultValue.getAllValues().forEach(v -> DependencyInputParameterUtil.handleIxnevioTypeTHIS(v, inputParameterExtractorInfo));
        }

        // Replace in nested UUID too
        inputParameterList
                .forEach(it -> it.getAllValues().stream()
                        .filter(val -> Objects.equals(resultValue.getUuid(), val.getUuid()))
                        .forEach(val -> {
                            // Only the generic type and IxnevioType are synced; value type and
                            // content of the matching values stay as they were.
                            val.setGenericValueType(resultValue.getGenericValueType());
                            val.setIxnevioType(resultValue.getIxnevioType());
                        }));
    }

    /**
     * True when any parameter of the equalTo call has the variable name target.
     */
    private boolean isTargetParameterPresent() {
        return staticCallDependency.getMethod().getParameters().stream()
                .anyMatch(param -> "target".equals(param.getVariableName()));
    }


    /**
     * Tries three kinds of state verification in order and adds at most one parameter. Each branch
     * that adds one also calls seekDependency(1). When nothing matches, both the list and the
     * dependency position are left untouched. Only the copied expected value is modified later.
     */
    private void addStateVerificationParameter(StaticCallDependency assertThat, List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
        Value value = staticCallDependency.getMethod().getParameters().get(0).getValue().copy();
        // Check for Input State verification
        if (isInputStateValidated(inputParameterList, assertThat)) {
            // The parameter's original-value uuid is the asserted argument's uuid, which ties it
            // to the INPUT parameter that matched.
            InputParameter stateVerificationParameter = new InputParameter(InputParameterType.STATE_VERIFICATION_PARAMETER, "stateVerification", null, List.of(), inputParameterExtractorInfo.fillUuidIfNull(value),
                    assertThat.getMethod().getParameters().get(0).getValue().getUuid(), null);
            inputParameterList.add(stateVerificationParameter);

            inputParameterExtractorInfo.seekDependency(1);
        } else {

            // Check if a Collection type input parameter was empty, but after method call, it was updated
            // and updated/caught parameter was checked in equalTo with isEmpty()

            // Suppose val assertThat = assertThat(myList).isEmpty();
            // assertThat(myList) will exist in input parameters with an empty collection
            // Now check if myList was updated, it would come with ChangedToUUID in MethodExercised parameters,
            // So here we will create a parameter, copying all details, JUST CHANGE the UUID of parameter
            // as collectionUUID, which has "ChangedTo" suffix added, collectionValue.uuid = collectionValue.uuid + "ChangedTo"
            // Then when assertion/verification for isEmpty() would come, it would check this state verification parameter exists for it

            Value collectionParameterUpdated = collectionInputParameterUpdatedToEmpty(inputParameterList, assertThat, value);
            // The content of the matched INPUT value is cast to CollectionContent below, so that
            // value must hold a collection.
            if (collectionParameterUpdated != null) {
                Value updatedValue = collectionParameterUpdated.copy();

                ((CollectionContent) updatedValue.getContent()).getValues().clear();
                // The copy is emptied and given the ChangedTo-suffixed uuid. Its original-value
                // uuid is the asserted argument's collection uuid.
                updatedValue.setUuid(UuidGenerator.addSuffixChangedToUuid(collectionParameterUpdated.getUuid()));

                InputParameter stateVerificationParameter = new InputParameter(InputParameterType.STATE_VERIFICATION_PARAMETER, "stateVerification", null, List.of(),
                        inputParameterExtractorInfo.fillUuidIfNull(updatedValue),
                        assertThat.getMethod().getParameters().get(0).getValue().getCollectionUuid(), null);
                inputParameterList.add(stateVerificationParameter);

                inputParameterExtractorInfo.seekDependency(1);
            } else {

                // Last fallback; it adds nothing when no target getter or field name is found.
                handleFieldStateVerification(inputParameterList, inputParameterExtractorInfo, assertThat, value);
            }
        }

    }

    /**
     * Maps an asserted getter call on the target to a field. The getter's method name is resolved
     * through the source class's ClassWrapper. A STATE_VERIFICATION_FIELD parameter named after
     * that field then carries the expected value.
     */
    private void handleFieldStateVerification(List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo, StaticCallDependency assertThatDependency, Value value) {

        LocalVariableCallDependency targetObjectCallDependencyForFieldStateVerification = getTargetObjectCallDependencyForFieldStateVerification(inputParameterExtractorInfo, assertThatDependency);
        if (targetObjectCallDependencyForFieldStateVerification != null) {
            ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(inputParameterExtractorInfo.getSourceClassModel().getFullClassName());
            String fieldName = classWrapper.getFieldName(targetObjectCallDependencyForFieldStateVerification.getMethod().getName(), true);
            if (fieldName != null) {
                String fieldValueType = targetObjectCallDependencyForFieldStateVerification.getValueExpectedToBeReturned().getValueType();
                // For a basic primitive getter type the expected value takes that type; for
                // example, a getter returning long makes the expected value long. Non-primitive
                // types keep the expected value's own type.
                if (TypeUtil.isBasicPrimitiveType(fieldValueType)) {
                    value.setValueType(fieldValueType);
                }

                InputParameter stateVerificationParameter = new InputParameter(InputParameterType.STATE_VERIFICATION_FIELD, fieldName, null, List.of(), inputParameterExtractorInfo.fillUuidIfNull(value), null, null);
                inputParameterList.add(stateVerificationParameter);

                inputParameterExtractorInfo.seekDependency(1);
            }
        }
    }

    /**
     * Finds the first object call on a variable named target whose returned value has the asserted
     * argument's uuid or original uuid. The extractor's own target dependency is excluded. Returns
     * null when no call matches.
     */
    private LocalVariableCallDependency getTargetObjectCallDependencyForFieldStateVerification(InputParameterExtractorInfo inputParameterExtractorInfo, StaticCallDependency assertThatDependency) {
        Value assertParamValue = assertThatDependency.getMethod().getParameters().get(0).getValue();
        return inputParameterExtractorInfo.getObjectCallDependencies().stream()
                .filter(it -> Objects.equals(it.getVariableName(), "target")
                        && !Objects.equals(it, inputParameterExtractorInfo.getTargetDependency()) &&
                        (Objects.equals(it.getValueExpectedToBeReturned().getUuid(), assertParamValue.getUuid()) ||
                                Objects.equals(it.getValueExpectedToBeReturned().getUuid(), assertParamValue.getOriginalUuid())))
                .findFirst()
                .orElse(null);
    }

    // check for input state verification
    private boolean isInputStateValidated(List<InputParameter> inputParameterList, StaticCallDependency assertThatDependency) {
        // True when any INPUT parameter's value uuid equals the asserted argument's uuid.
        Set<String> inputUuids = inputParameterList.stream()
                .filter(it -> it.getType() == InputParameterType.INPUT)
                .map(it -> it.getValue().getUuid())
                .collect(Collectors.toSet());
        String assertParamUuid = assertThatDependency.getMethod().getParameters().get(0).getValue().getUuid();

        return inputUuids.contains(assertParamUuid);
    }

    private Value collectionInputParameterUpdatedToEmpty(List<InputParameter> inputParameterList, StaticCallDependency assertThatDependency, Value value) {
        // Only when the asserted argument has a collection uuid and the expected content equals
        // RegularContent of 0 does this look for an INPUT parameter. It must be one whose value
        // uuid is that collection uuid. Otherwise, or with no such parameter, the result is null.
        String assertCollectionParamUuid = assertThatDependency.getMethod().getParameters().get(0).getValue().getCollectionUuid();

        // This is only required when validating emptiness of collection
        // Hence, size should be 0
        if (assertCollectionParamUuid != null && RegularContent.create(0).equals(value.getContent())) {
            return inputParameterList.stream()
                    .filter(it -> it.getType() == InputParameterType.INPUT && Objects.equals(it.getValue().getUuid(), assertCollectionParamUuid))
                    .map(InputParameter::getValue)
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

}
