/*
 * Handles one getfield instruction on a path by giving the field stack value a real value, or by
 * marking that no expression can be built for it. When the field has no value yet and its owner is
 * a variable, two early cases come first. An owner with no value yields null or a primitive
 * default, and an enum owner with a basic-typed field yields that enum attribute. Otherwise at
 * most one of four cases applies: an enum reading its own field, a public field of an external
 * class, a NULL field of the target object, or an unset field of an unknown or plain-object owner.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.llm.PathToValueMap;
import ai.ixnevio.core.llm.util.LLMValueUtil;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.GetFieldInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.util.AsmClassUtil;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumExprManager;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.NULL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.UNKNOWN;

/**
 * Handles a getfield instruction by resolving the real value of the field read,
 * adding dependencies for fields of external objects or of the target object when needed.
 */
@Slf4j
public class GetFieldInstructionHandler implements InstructionHandler {

    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        GetFieldInstruction getFieldInstruction = (GetFieldInstruction) instruction;
        FieldStackValue fieldStackValue = getFieldInstruction.getFieldStackValue();
        // The null checks below read the real value only after this update.
        fieldStackValue.updateRealValueUpdated();
        // Only a field with no value and an owner held in a variable takes the early paths. An
        // enum owner whose field type is not basic falls through to the general cases.
        if (fieldStackValue.getRealValue() == null && fieldStackValue.getOwnerReferenceStackValue() instanceof VariableStackValue variableStackValue) {
            if(variableStackValue.getRealValue() == null) {
                handleVariableRealValueNullCase(methodPathBuilderContext, fieldStackValue);
                return;
            } else if(TypeUtil.isEnum(variableStackValue.getClassType())) {
                if(handleEnumAndFieldRealValueNonNullCase(methodPathBuilderContext, fieldStackValue, variableStackValue)) {
                    return;
                }
            }
        }
        // A field read on this inside an enum class cannot be modelled, so the Z3 context records
        // that failure with the enum's class name and the field name.
        if (fieldStackValue.isOwnerReferenceThis() && TypeUtil.isEnum(AsmClassUtil.obtainClassNameFromInternalType(fieldStackValue.getOwner()))) {
            methodPathBuilderContext.getZ3ContextManager()
                    .markCouldNotCreateSomeExpressionCreator(
                            ExpressionCreatorFailureReasons.ENUM_SELF_FIELD_ACCESS,
                            AsmClassUtil.obtainClassNameFromInternalType(fieldStackValue.getOwner()),
                            fieldStackValue.getReference());
        } else if (getFieldInstruction.isPublicMemberFromExternalClass()) {
            // The value is created afresh from the field's stack value. A NULL result is retyped
            // from the field's class, so an unresolved public field is not typed as null.
            Value realValue = methodPathBuilderContext.getValueCreator()
                    .createValueFromParserStackValue(getFieldInstruction.getFieldStackValue(), methodPathBuilderContext.getTargetObjectValue());
            if (realValue.getIxnevioType() == NULL) {
                realValue.setIxnevioType(IxnevioType.getIxnevioType(getFieldInstruction.getFieldStackValue().getClassType()));
                realValue.valueUpdated();
            }
            // Content stored for this owner and field on this path overrides what was created,
            // before the value is attached and passed on.
            setContentInRealValueIfPresentInLLM(realValue, fieldStackValue, methodPathBuilderContext);
            fieldStackValue.setRealValue(realValue);
            // The field stack value is passed as both origin and variable. Its owner therefore
            // decides the value, and the result is written into the real value just set.
            ExternalFieldInstructionHandlerUtil.handleMemberVariableAccess(methodPathBuilderContext, getFieldInstruction, fieldStackValue, fieldStackValue);
        } else if ("this".equals(fieldStackValue.getOwnerReference()) && fieldStackValue.getRealValue() != null &&
                fieldStackValue.getRealValue().getIxnevioType() == NULL) {
            // A target object filled from a static method return cannot have its field set through a setter
            Value targetObjectValue = methodPathBuilderContext.getTargetObjectValue();
            if (targetObjectValue != null && targetObjectValue.getContent() instanceof StaticMethodReturnContent
                    && ((StaticMethodReturnContent) targetObjectValue.getContent()).isFilled()) {
                // The failure is recorded under the target's value type and the field name, and no
                // setter dependency is added.
                methodPathBuilderContext.getZ3ContextManager()
                        .markCouldNotCreateSomeExpressionCreator(
                                ExpressionCreatorFailureReasons.REAL_FIELD_VALUE_NOT_ACCESSIBLE,
                                targetObjectValue.getValueType(),
                                fieldStackValue.getReference());
            } else {
                TargetFieldInstructionHandlerUtil.addSetDependencyForTargetFieldsWithSetterAvailable(fieldStackValue, methodPathBuilderContext);
            }
        } else if (!"this".equals(fieldStackValue.getOwnerReference()) && fieldStackValue.getRealValue() == null &&
                fieldStackValue.getOwnerReferenceStackValue() != null && fieldStackValue.getOwnerReferenceStackValue().getRealValue() != null &&
                List.of(UNKNOWN, OBJECT).contains(fieldStackValue.getOwnerReferenceStackValue().getRealValue().getIxnevioType())) {
            // A field of another object whose owner is still unknown or a plain object is resolved
            // from the owner's content or by reflection.
            ExternalFieldInstructionHandlerUtil.addSetDependencyForFieldsWithSetterAndGetter(methodPathBuilderContext,
                    fieldStackValue, fieldStackValue.getOwnerReferenceStackValue().getRealValue());
        }
    }

    /**
     * Used when the owner variable has no value. The field reads as null, except that a
     * primitive-typed field takes its Java initial value with a matching type.
     */
    private void handleVariableRealValueNullCase(MethodPathBuilderContext methodPathBuilderContext, FieldStackValue fieldStackValue) {
        Value value = methodPathBuilderContext.getValueCreator().createNullReturnValue(fieldStackValue.getClassType(), fieldStackValue.getGenericType());
        Object defaultValue = TypeUtil.defaultValueOfJavaInitialization(fieldStackValue.getClassType());
        if (defaultValue != null) {
            value.setIxnevioType(IxnevioType.getIxnevioType(fieldStackValue.getClassType()));
            value.setContent(RegularContent.create(defaultValue));
            value.valueUpdated();
        }
        fieldStackValue.setRealValue(value);
    }

    /**
     * Returns true only when the field's type maps to BASIC, after a value has been set. For any
     * other type nothing is set, and the caller continues to the general cases.
     */
    private boolean handleEnumAndFieldRealValueNonNullCase(MethodPathBuilderContext methodPathBuilderContext, FieldStackValue fieldStackValue, VariableStackValue variableStackValue) {
        Value realValue = variableStackValue.getRealValue();
        IxnevioType ixnevioType = IxnevioType.getIxnevioType(fieldStackValue.getClassType());
        if (ixnevioType == IxnevioType.BASIC) {
            // The uuid joins the enum value's uuid and the field name with a dash. For example,
            // owner uuid u1 and field code give u1-code, so each attribute of a given enum value
            // gets its own id.
            Value fieldValue = Value.builder().ixnevioType(ixnevioType)
                    .valueType(fieldStackValue.getClassType())
                    .uuid(variableStackValue.getRealValue().getUuid() + "-" + fieldStackValue.getReference())
                    .build();
            fieldStackValue.setRealValue(fieldValue);
            EnumExprManager enumExprManager = methodPathBuilderContext.getZ3ContextManager().getEnumExprManager();
            // A filled enum value fixes the attribute. It is read from an actual Enum constant
            // through ClassWrapper when the field type is basic. Otherwise the content is passed
            // as a String to EnumExprManager for lookup.
            if (realValue.isFilled()) {
                Object objAttribute;
                Object objValue = realValue.getContentValue();
                if (objValue instanceof Enum<?> enumValue && TypeUtil.isBasicType(fieldStackValue.getClassType())) {
                    objAttribute = ClassWrapper.getEnumAttribute(fieldStackValue.getOwnerReferenceStackValue().getClassType(),
                            enumValue, fieldStackValue.getReference());
                } else {
                    objAttribute = enumExprManager.getEnumAttributeObject(variableStackValue.getClassType(),
                            (String) realValue.getContentValue(), fieldStackValue.getReference());
                }
                fieldValue.setContent(RegularContent.create(objAttribute));
                fieldValue.setFixed(true);
            } else {
                // An unfilled enum value instead gets constraints in EnumExprManager linking the
                // attribute value to the enum value.
                enumExprManager.addEnumConstraintsToAttributeAndEnum(variableStackValue.getRealValue(), fieldStackValue.getReference(), fieldValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up content under a key built from the owner's uuid and the field name, scoped to the
     * class, path and method signature. If a Content is found, it replaces the value's content and
     * the value takes that key as its uuid. Anything else found in the map is ignored, and nothing
     * happens when the owner has no value.
     */
    private void setContentInRealValueIfPresentInLLM(Value realValue, FieldStackValue fieldStackValue, MethodPathBuilderContext methodPathBuilderContext) {
        if (fieldStackValue.getOwnerReferenceStackValue() != null && fieldStackValue.getOwnerReferenceStackValue().getRealValue() != null) {
            String fieldValueUuid = LLMValueUtil.getFieldValueUuid(
                    fieldStackValue.getOwnerReferenceStackValue().getRealValue().getUuid(),
                    fieldStackValue.getReference()
            );
            Object valueInLLMMap = PathToValueMap.getValueFromMap(
                    methodPathBuilderContext.getClassName(),
                    methodPathBuilderContext.getPathName(),
                    fieldValueUuid,
                    methodPathBuilderContext.getMethodCalled().getSignature()
            );
            if (valueInLLMMap instanceof Content content) {
                realValue.setContent(content);
                realValue.setUuid(fieldValueUuid);
            }
        }
    }
}
