/*
 * Writes the value of a store instruction's evaluated stack value into its target variable or
 * field and keeps the context in step with that write. handle picks the value in one of four ways.
 * It creates a value when the stack carries none, gives a filled BASIC value without a UUID its
 * own copy with a UUID, builds an enum constant value for an internal enum field, or adjusts
 * generic types. It then sets the value on the variable. For a field store, an internal field is
 * recorded as changed; a static field of the analysed class also snapshots the this-owned fields,
 * which ReturnInstructionHandler reads back. Instance fields of other objects go to
 * ExternalFieldInstructionHandlerUtil, and fields whose owner is an OBJECT value are written into
 * the owner's suggested properties. Last, the invoke-dynamic link is carried over to the variable.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.InvokeDynamicStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.StoreInstruction;
import ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic.InvokeDynamicHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.parser.asm.util.InterpreterUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class StoreInstructionHandler implements InstructionHandler {

    @Override
    public void handle(final MethodPathBuilderContext methodPathBuilderContext, final Instruction instruction) {
        StoreInstruction storeInstruction = (StoreInstruction) instruction;
        StackValue origin = storeInstruction.getEvaluated();
        VariableStackValue variable = storeInstruction.getVariable();

        Value value = origin.getRealValue();

        if (value == null) {
            value = createNewValue(methodPathBuilderContext, origin, variable);

        } else if (value.isFilled() && value.getUuid() == null && value.getIxnevioType() == IxnevioType.BASIC) {
            Value copy = value.copy();
            copy.setUuid(methodPathBuilderContext.getValueCreator().generateUuid(value.getValueType()));
            if (TypeUtil.isBasicPrimitiveType(variable.getClassType())) {
                InstructionHandlerUtil.adjustValueTypeIfNeeded(copy, variable.getClassType());
            }
            InstructionHandlerUtil.treatIntegerConversionReturnedValue(copy);
            value = copy;

        } else if (TypeUtil.isEnum(variable.getClassType()) && variable instanceof FieldStackValue fieldStackValue && fieldStackValue.isInternal()) {
            String owner = AsmClassUtil.obtainClassNameFromInternalType(fieldStackValue.getOwner());

            if (owner.equals(variable.getClassType())) {
                value = InterpreterUtil.createValueForEnum(fieldStackValue);
            }

        } else if (Objects.equals(value.getValueType(), variable.getClassType()) || TypeUtil.isCollection(variable.getClassType(), false)) {
            InstructionHandlerUtil.adjustGenericValueType(variable.getClassType(), variable.getGenericType(), value);

        }

        // Set before the field handling below, because checkStaticAttributionWithPossibleMock and
        // recordFieldNewValue read the field's real value.
        variable.setRealValue(value);

        treatStoreInFieldStackValue(methodPathBuilderContext, storeInstruction, origin, variable, value);

        if (origin.isInvokeDynamicStackValue()) {
            InvokeDynamicStackValue invokeDynamicStackValue = InvokeDynamicStackValue.getInvokeDynamicStackValue(origin);
            variable.setInvokeDynamicStackValue(invokeDynamicStackValue);
        } else {
            // A non-invoke-dynamic origin passes on whatever link it carries, which may be null.
            variable.setInvokeDynamicStackValue(origin.getInvokeDynamicStackValue());
        }

        // This tests the runtime class, unlike isInvokeDynamicStackValue above; only a real
        // InvokeDynamicStackValue updates the context and produces a method-call instruction.
        if (origin instanceof InvokeDynamicStackValue invokeDynamicStackValue) {
            methodPathBuilderContext.setInvokeDynamicStackValue(invokeDynamicStackValue);
            InvokeDynamicHandlerUtil.createMethodCallInstructionForInvokeDynamic(methodPathBuilderContext, invokeDynamicStackValue);
        }
    }

    /**
     * Stores to plain variables need nothing more. The internal-field and instance-access cases
     * exclude each other, but the OBJECT-owner property write runs after either one.
     */
    private void treatStoreInFieldStackValue(MethodPathBuilderContext methodPathBuilderContext, StoreInstruction storeInstruction, StackValue origin, VariableStackValue variable, Value value) {
        if (variable instanceof FieldStackValue fieldStackValue) {
            if (fieldStackValue.isInternal()) {
                treatStoreInternalField(methodPathBuilderContext, value, fieldStackValue, storeInstruction.getLineNumber());

            } else if (isMethodAccessOnInstance(fieldStackValue)) {
                ExternalFieldInstructionHandlerUtil.handleMemberVariableAccess(methodPathBuilderContext, storeInstruction, origin, variable);
            }

            if (fieldStackValue.getOwnerReferenceStackValue() != null
                    && fieldStackValue.getOwnerReferenceStackValue().getRealValue() != null
                    && fieldStackValue.getOwnerReferenceStackValue().getRealValue().getIxnevioType() == IxnevioType.OBJECT) {
                recordFieldNewValue(fieldStackValue);
            }
        }
    }

    private void treatStoreInternalField(MethodPathBuilderContext methodPathBuilderContext, Value value, FieldStackValue fieldStackValue, int lineNumber) {
        // Static fields of the class under analysis snapshot the this-owned fields before the
        // change is recorded.
        if (fieldStackValue.getOwnerReference() == null && methodPathBuilderContext.getClassName().equals(fieldStackValue.getClassType())) {
            saveFieldsOfStaticField(methodPathBuilderContext, fieldStackValue);
        }

        methodPathBuilderContext.addFieldChanged(fieldStackValue.getReference(), value);

        checkStaticAttributionWithPossibleMock(fieldStackValue, methodPathBuilderContext, lineNumber);
    }

    private static void saveFieldsOfStaticField(MethodPathBuilderContext methodPathBuilderContext, FieldStackValue fieldStackValue) {
        // The snapshot is keyed by field reference, which is the same key
        // loadFieldsFromStaticField uses to look the values up.
        Map<String, Value> fieldsSaved = methodPathBuilderContext.getClassInformation().getFields().stream()
                .filter(FieldStackValue::isOwnerReferenceThis)
                .collect(Collectors.toMap(StackValue::getReference, StackValue::getRealValue));

        fieldStackValue.setFieldsSaved(fieldsSaved);
    }

    private void checkStaticAttributionWithPossibleMock(FieldStackValue fieldStackValue, MethodPathBuilderContext methodPathBuilderContext, int lineNumber) {
        Value fieldRealValue = fieldStackValue.getRealValue();
        // Only a static field write whose value is UNKNOWN and counts as an input is flagged,
        // together with the source line and field name.
        if (fieldStackValue.getOwnerReference() == null && fieldRealValue.getIxnevioType() == IxnevioType.UNKNOWN && methodPathBuilderContext.valueIsInput(fieldRealValue)) {
            InstructionHandlerUtil.markCouldNotCreateSomeExpressionCreatorWithSourceCode(methodPathBuilderContext, lineNumber,
                    ExpressionCreatorFailureReasons.METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL, "static field write: " + fieldStackValue.getReference());
        }
    }

    private void recordFieldNewValue(FieldStackValue fieldStackValue) {
        String fieldName = fieldStackValue.getReference();
        Value ownerValue = fieldStackValue.getOwnerReferenceStackValue().getRealValue();
        Value fieldValue = fieldStackValue.getRealValue();
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(ownerValue.getValueType());
        // Only fields with a getter and setter on the owner's class are mirrored. The owner's
        // suggested content is cast to ObjectContent, and the new field value overwrites any entry
        // with the same name.
        if (classWrapper.isFieldAndHasGetterSetter(fieldName, true)) {
            Map<String, Value> propertiesMap = ((ObjectContent) ownerValue.getSuggestedContent()).getPropertiesMap();
            propertiesMap.put(fieldName, fieldValue);
        }
    }

    private boolean isMethodAccessOnInstance(FieldStackValue fieldStackValue) {
        if (fieldStackValue.getOwnerReferenceStackValue() != null) {
            String className = fieldStackValue.getOwnerReferenceStackValue().getClassType();
            boolean isStatic = ClassWrapper.isStaticMember(className, fieldStackValue.getReference());

            // True only when an owner stack value exists, its class is not an enum, the field is
            // not static in that class, and the owner reference is non-null.
            return !TypeUtil.isEnum(className) && !isStatic && fieldStackValue.getOwnerReference() != null;
        }
        return false;
    }

    private static Value createNewValue(final MethodPathBuilderContext methodPathBuilderContext,
                                        StackValue origin,
                                        VariableStackValue variable) {
        Value value;
        // Uses the same case order as ReturnInstructionHandler, but types the result from the
        // target variable instead of the method's return type.
        if (origin.getClassType() == null) {
            value = methodPathBuilderContext.getValueCreator()
                    .createNullReturnValue(variable.getClassType(), variable.getGenericType());
        } else if ("this".equals(origin.getReference())) {
            value = ValueCreator.createThisReturnValue(variable.getClassType(), methodPathBuilderContext.getTargetObjectValue());
        } else {
            value = methodPathBuilderContext.getValueCreator().createNewValue(variable.getClassType(), variable.getGenericType());
        }
        return value;
    }
}
