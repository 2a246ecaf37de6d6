/*
 * Handles a read of a static final field while a method path is built. It makes a value for the
 * field's stack entry, fills in a missing type or collection generic type, and, for non-private
 * OBJECT fields of the analyzed class, suggests reading the static field itself as the content. It
 * then tries to read the field through RealMethodCallerUtil. If that read fails, or the field is
 * private and untyped, it logs a warning and tells the Z3 context manager that some expression
 * creator could not be built for this field's reference. Enum cases go to InterpreterUtil and stop
 * early.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.instruction.GetStaticFinalFieldInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.util.InterpreterUtil;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Slf4j
public class GetStaticFinalFieldInstructionHandler implements InstructionHandler {
    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        GetStaticFinalFieldInstruction getStaticFinalFieldInstruction = (GetStaticFinalFieldInstruction) instruction;
        FieldStackValue fieldStaticValue = getStaticFinalFieldInstruction.getFieldStaticValue();
        // When createValueForEnumCase returns true, it has already handled the field, so none of
        // the steps below run for it.
        if (InterpreterUtil.createValueForEnumCase(fieldStaticValue)) {
            return;
        }
        Value realValue = methodPathBuilderContext.getValueCreator().createValueFromParserStackValue(fieldStaticValue, methodPathBuilderContext.getTargetObjectValue());
        // A NULL type from the value creator is replaced by the type derived from the field's
        // declared class type, and valueUpdated registers the change.
        if (realValue.getIxnevioType() == IxnevioType.NULL) {
            realValue.setIxnevioType(IxnevioType.getIxnevioType(fieldStaticValue.getClassType()));
            realValue.valueUpdated();
        }
        // Only collection fields whose stack value has no generic type look it up in class
        // metadata; a null lookup leaves both the stack value and the real value unchanged.
        if (TypeUtil.isCollection(fieldStaticValue.getClassType()) && fieldStaticValue.getGenericType() == null) {
            String genericType = getGenericTypeFromFieldMetadata(getStaticFinalFieldInstruction.getClassName(), getStaticFinalFieldInstruction.getStaticFieldName());
            if (genericType != null) {
                fieldStaticValue.setGenericType(genericType);
                realValue.setGenericValueType(genericType);
                realValue.valueUpdated();
            }
        }
        // Computed once and reused by the suggestion check, the failure check and
        // isTargetClassAndPrivateField.
        boolean isPrivateMember = ClassWrapper.isPrivateMember(getStaticFinalFieldInstruction.getClassName(), getStaticFinalFieldInstruction.getStaticFieldName());
        if (methodPathBuilderContext.getClassName().equals(fieldStaticValue.getClassType()) && !isPrivateMember && realValue.getIxnevioType() == IxnevioType.OBJECT) {
            realValue.setSuggestedContent(new StaticFieldReturnContent(getStaticFinalFieldInstruction.getClassName(), getStaticFinalFieldInstruction.getStaticFieldName()));
            realValue.valueUpdated();
        }
        // Must precede the check below, because getStaticField is handed
        // fieldStaticValue.getRealValue(), which is the value just built.
        fieldStaticValue.setRealValue(realValue);
        // Short-circuit order matters: getStaticField is attempted only for an unfilled,
        // non-private value with no suggested content, and failure is reported when that attempt
        // returns false or when the private target-class case below holds.
        if ((!realValue.isFilled() && realValue.getSuggestedContent() == null && !isPrivateMember && !RealMethodCallerUtil.getStaticField(getStaticFinalFieldInstruction.getClassName(), getStaticFinalFieldInstruction.getStaticFieldName(), fieldStaticValue.getRealValue())) || isTargetClassAndPrivateField(methodPathBuilderContext, realValue, fieldStaticValue, isPrivateMember)) {
            log.warn("Failed to get static final field (class {}, static field {}).", getStaticFinalFieldInstruction.getClassName(), getStaticFinalFieldInstruction.getStaticFieldName());
            methodPathBuilderContext.getZ3ContextManager().markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.GET_STATIC_FINAL_FIELD_INSTRUCTION_FIELD_NOT_ACCESSIBLE, fieldStaticValue.getReference());
        }
    }

    /**
     * True only for a value still typed UNKNOWN whose field is private and declared on the class
     * being analyzed.
     */
    private static boolean isTargetClassAndPrivateField(MethodPathBuilderContext methodPathBuilderContext, Value realValue, FieldStackValue fieldStaticValue, boolean isPrivateMember) {
        return (realValue.getIxnevioType() == IxnevioType.UNKNOWN && methodPathBuilderContext.getClassName().equals(fieldStaticValue.getClassType()) && isPrivateMember);
    }

    /**
     * Returns the generic part that ClassUtil.extractClassAndGeneric splits off the cached field
     * type, or null when the class wrapper has no generic type for the field.
     */
    private String getGenericTypeFromFieldMetadata(String className, String fieldName) {
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);
        String fieldType = classWrapper.getFieldTypeWithGeneric(fieldName);
        if (fieldType == null) return null;
        ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(fieldType);
        return typePair.getRight();
    }

}
