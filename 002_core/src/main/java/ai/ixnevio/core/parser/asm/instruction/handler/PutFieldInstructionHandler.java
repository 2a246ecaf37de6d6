/*
 * Handles a field store: chooses or builds the Value to store, binds it to the target
 * VariableStackValue, and then propagates it. handle settles the value case by case: a fresh value
 * when none exists, a uuid-tagged copy of a filled BASIC constant, an enum constant for an enum
 * field of its own class, or a generic-type adjustment. updateFieldValue then takes one of two
 * routes. Writes to fields of the executing class go into the execution state, with a snapshot
 * taken first for static fields. Instance fields of other objects go to
 * ExternalFieldAccessResolver. OBJECT owners also get a property update. A stored lambda is
 * resolved last.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.StreamElementResolver;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.asm.util.TypeNameUtil;
import ai.ixnevio.core.parser.asm.util.ValueFactory;

import java.util.Objects;
import java.util.stream.Collectors;

public class PutFieldInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction ins) {
        // Helpers are created per call from the given class loader; none of them is kept between
        // instructions.
        StoreInstruction storeInstruction = (StoreInstruction) ins;
        StackValue storedValue = storeInstruction.getStoredValue();
        VariableStackValue storedValueType = storeInstruction.getValueType();
        TypeUtil typeUtil = new TypeUtil(classLoader);
        ValueFactory valueFactory = new ValueFactory(classLoader);
        InstructionHandlerUtil handlerUtil = new InstructionHandlerUtil(classLoader);
        StreamElementResolver streamElementResolver = new StreamElementResolver(classLoader);
        Value fieldValue = storedValue.getValue();
        // A stack slot without a value gets a null, "this" or fresh value typed as the target
        // field (see createReturnValue).
        if (fieldValue == null) {
            fieldValue = createReturnValue(methodExecutionState, storedValue, storedValueType);
        } else if (fieldValue.isFilled() && fieldValue.getUuid() == null && fieldValue.getIxnevioType() == IxnevioType.BASIC) {
            Value copiedValue = fieldValue.copy();
            copiedValue.setUuid(methodExecutionState.getValueCreator().generateUuid(fieldValue.getValueType()));
            if (TypeUtil.isBasicPrimitiveType(storedValueType.getClassType())) {
                copiedValue.setValueType(classLoader, storedValueType.getClassType());
            }
            InstructionHandlerUtil.treatIntegerConversionReturnedValue(copiedValue);
            fieldValue = copiedValue;
        } else if (typeUtil.isEnum(storedValueType.getClassType()) && storedValueType instanceof FieldStackValue fieldStackValue && fieldStackValue.isInternal()) {
            if (TypeNameUtil.getClassNameFromInternal(fieldStackValue.getOwner()).equals(storedValueType.getClassType())) {
                fieldValue = valueFactory.createEnumValue(fieldStackValue);
            }
        } else if (Objects.equals(fieldValue.getValueType(), storedValueType.getClassType()) ||
                typeUtil.isCollection(storedValueType.getClassType(), false)) {
            handlerUtil.adjustGenericValueType(storedValueType.getClassType(), storedValueType.getGenericType(), fieldValue);
        }
        // The stored slot's invoke-dynamic link is bound to the target first, then the chosen
        // value is set on it.
        storedValueType.bindInvokeDynamic(storedValue.getInvokeDynamicStackValue());
        storedValueType.updateValue(fieldValue);

        // This runs after updateValue because reportStaticFieldWrite and updateObjectProperty read
        // the value back from the FieldStackValue.
        updateFieldValue(methodExecutionState, classLoader, storeInstruction, storedValue, storedValueType, fieldValue);
        // A lambda stored in a field becomes the current frame value before the lambda method is
        // invoked on it.
        if (storedValue instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
            methodExecutionState.setFrameValue(invokeDynamicStackValue);
            streamElementResolver.invokeLambdaMethod(methodExecutionState, invokeDynamicStackValue);
        }
    }

    private void updateFieldValue(MethodExecutionState methodExecutionState, ClassLoader classLoader,
                                  StoreInstruction storeInstruction, StackValue storedValue,
                                  VariableStackValue storedValueType, Value fieldValue) {
        ExternalFieldAccessResolver externalFieldAccessResolver = new ExternalFieldAccessResolver(classLoader);
        // Store targets that are not fields (for example local variables) need no propagation
        // here.
        if (storedValueType instanceof FieldStackValue fieldStackValue) {
            if (fieldStackValue.isInternal()) {
                handleFieldWriteValue(methodExecutionState, storedValueType, fieldValue, fieldStackValue);
            } else if (isNonStaticInstanceField(classLoader, fieldStackValue)) {
                externalFieldAccessResolver.resolveExternalFieldAccess(methodExecutionState, storeInstruction,
                        storedValue, storedValueType.getValue());
            }
            // This is independent of the internal/external branch: whenever the owner value is an
            // OBJECT, the new value is also mirrored into its properties.
            if (fieldStackValue.getOwnerValue() != null && fieldStackValue.getOwnerValue().getValue() != null &&
                    fieldStackValue.getOwnerValue().getValue().getIxnevioType() == IxnevioType.OBJECT) {
                updateObjectProperty(classLoader, fieldStackValue);
            }
        }
    }

    private void handleFieldWriteValue(MethodExecutionState methodExecutionState, VariableStackValue storedValueType,
                                       Value fieldValue, FieldStackValue fieldStackValue) {
        // Save the current field values before writing a static field of this class
        if (fieldStackValue.getOwnerReference() == null &&
                methodExecutionState.getCompleteClassName().equals(fieldStackValue.getClassType())) {
            // The snapshot maps each field of the class whose owner is "this" to its current
            // value; ReturnInstructionHandler.restoreFieldValues reads it back. Collectors.toMap
            // throws on null values and on duplicate keys, so each such field needs a value and a
            // distinct reference.
            captureStaticFieldValues(methodExecutionState, fieldStackValue);
        }
        // The write is keyed by the field reference.
        methodExecutionState.putFieldValue(storedValueType.getReference(), fieldValue);
        reportStaticFieldWrite(fieldStackValue, methodExecutionState);
    }

    private static void captureStaticFieldValues(MethodExecutionState methodExecutionState, FieldStackValue fieldStackValue) {
        fieldStackValue.setFieldValues(methodExecutionState.getClassInformation()
                .getFields().stream().filter(FieldStackValue::isOwnerThis)
                .collect(Collectors.toMap(FieldStackValue::getReference, StackValue::getValue)));
    }

    private void reportStaticFieldWrite(FieldStackValue fieldStackValue, MethodExecutionState methodExecutionState) {
        Value value = fieldStackValue.getValue();
        // Only static writes (no owner reference) of an UNKNOWN-type value that is one of the
        // method's parameters are reported as undesired system calls.
        if (fieldStackValue.getOwnerReference() == null && value.getIxnevioType() == IxnevioType.UNKNOWN && methodExecutionState.isParameter(value)) {
            methodExecutionState.addUndesiredSystemCall("static field write: " + fieldStackValue.getReference());
        }
    }

    private void updateObjectProperty(ClassLoader classLoader, FieldStackValue fieldStackValue) {
        String fieldName = fieldStackValue.getReference();
        Value objectValue = fieldStackValue.getOwnerValue().getValue();
        Value propertyValue = fieldStackValue.getValue();
        // The property is copied only when the owner class has this field with both a getter and a
        // setter. The cast requires the owner's suggested content to be an ObjectContent.
        if (ClassWrapperCache.getClassWrapper(classLoader, objectValue.getValueType())
                .isFieldAndHasGetterSetter(fieldName, true)) {
            ((ObjectContent) objectValue.getSuggestedContent()).getPropertiesMap().put(fieldName, propertyValue);
        }
    }

    private boolean isNonStaticInstanceField(ClassLoader classLoader, FieldStackValue fieldStackValue) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if (fieldStackValue.getOwnerValue() != null) {
            String ownerClassName = fieldStackValue.getOwnerValue().getClassType();
            boolean isStaticMember = ClassWrapper.isStaticMember(classLoader, ownerClassName, fieldStackValue.getReference());
            // Returns true only for a non-enum owner class, a non-static member and a present
            // owner reference; a missing owner value gives false.
            return !typeUtil.isEnum(ownerClassName) && !isStaticMember && fieldStackValue.getOwnerReference() != null;
        }
        return false;
    }

    private static Value createReturnValue(MethodExecutionState methodExecutionState,
                                           StackValue stackValue, VariableStackValue storedValueType) {
        Value valueHolder;
        // A stack value with no class type is a null constant, so it becomes a null value typed as
        // the field; a "this" reference becomes a this-value of the field type.
        if (stackValue.getClassType() == null) {
            valueHolder = methodExecutionState.getValueCreator().createNullReturnValue(
                    storedValueType.getClassType(), storedValueType.getGenericType());
        } else if ("this".equals(stackValue.getReference())) {
            valueHolder = ValueCreator.createThisReturnValue(storedValueType.getClassType());
        } else {
            valueHolder = methodExecutionState.getValueCreator().createNewValue(
                    storedValueType.getClassType(), storedValueType.getGenericType());
        }
        return valueHolder;
    }
}
