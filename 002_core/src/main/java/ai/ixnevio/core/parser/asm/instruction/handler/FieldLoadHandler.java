/*
 * Resolves a value for an instance or static field read during symbolic method execution, and
 * fills the field's stack value from the first case in handle that matches. The owner may be a
 * local variable with no value, in which case the field gets a null-return value. A static field
 * gets a value built from its stack value, which is then passed to ExternalFieldAccessResolver. An
 * owner whose value has UNKNOWN type is handled by resolveFromUnknownObject. A field of this that
 * holds a NULL-typed value goes to NewInstancePropertyUpdater, and a basic-typed field of an enum
 * constant is read by reflection in readEnumFieldValue. If no case applies, the stack value keeps
 * what it had.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.common.util.UnknownObjectContentUtil;
import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.VariableStackValue;
import ai.ixnevio.core.parser.asm.instruction.GetFieldInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldLoadHandler implements InstructionHandler {

    private static final Logger logger = LoggerFactory.getLogger(FieldLoadHandler.class);

    @Override
    public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader, Instruction instruction) {
        GetFieldInstruction getFieldInstruction = (GetFieldInstruction) instruction;
        FieldStackValue fieldStackValue = getFieldInstruction.getFieldValue();
        // The timestamp is refreshed before any case is checked, so it happens even when no branch
        // below matches.
        fieldStackValue.refreshTimestamp();
        ExternalFieldAccessResolver externalFieldAccessResolver = new ExternalFieldAccessResolver(classLoader);
        NewInstancePropertyUpdater newInstancePropertyUpdater = new NewInstancePropertyUpdater(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);

        // Nothing can be read when both the field and its owning local variable have no value, so
        // the field gets a null-return value of its declared class and generic type.
        if (fieldStackValue.getValue() == null &&
                (fieldStackValue.getOwnerValue() instanceof VariableStackValue variableStackValue) &&
                variableStackValue.getValue() == null) {
            Value nullReturnValue = methodExecutionState.getValueCreator().createNullReturnValue(
                    fieldStackValue.getClassType(),
                    fieldStackValue.getGenericType()
            );
            fieldStackValue.updateValue(nullReturnValue);
        } else if (getFieldInstruction.isStatic()) {
            Value fieldValue = methodExecutionState.getValueCreator().createValueFromParserStackValue(getFieldInstruction.getFieldValue());
            if (fieldValue.getIxnevioType() == IxnevioType.NULL) {
                fieldValue.setIxnevioType(IxnevioType.getIxnevioType(classLoader, getFieldInstruction.getFieldValue().getClassType()));
                fieldValue.valueUpdated();
            }
            // The value is stored before the external resolver runs, and the resolver receives
            // fieldStackValue.getValue() rather than the local fieldValue.
            fieldStackValue.updateValue(fieldValue);
            externalFieldAccessResolver.resolveExternalFieldAccess(methodExecutionState, getFieldInstruction, fieldStackValue, fieldStackValue.getValue());
        } else if (!"this".equals(fieldStackValue.getOwnerReference()) &&
                fieldStackValue.getValue() == null &&
                fieldStackValue.getOwnerValue() != null &&
                fieldStackValue.getOwnerValue().getValue() != null &&
                fieldStackValue.getOwnerValue().getValue().getIxnevioType() == IxnevioType.UNKNOWN) {
            resolveFromUnknownObject(classLoader, methodExecutionState, fieldStackValue, fieldStackValue.getOwnerValue().getValue());
        } else if ("this".equals(fieldStackValue.getOwnerReference()) &&
                fieldStackValue.getValue() != null &&
                fieldStackValue.getValue().getIxnevioType() == IxnevioType.NULL) {
            newInstancePropertyUpdater.setPropertyOnNewInstance(fieldStackValue, methodExecutionState);
        } else if (fieldStackValue.getOwnerValue() != null &&
                typeUtil.isEnum(fieldStackValue.getOwnerValue().getClassType()) &&
                fieldStackValue.getValue() == null &&
                fieldStackValue.getOwnerValue().getValue() != null &&
                fieldStackValue.getOwnerValue().getValue().getContentValue() instanceof Enum<?> enumValue &&
                TypeUtil.isBasicType(fieldStackValue.getClassType())) {
            Object fieldValueFromEnum = readEnumFieldValue(classLoader, fieldStackValue.getOwnerValue().getClassType(), enumValue,
                    fieldStackValue.getReference());
            // A null read leaves the field without a value, so later instructions see it as
            // unresolved.
            if (fieldValueFromEnum != null) {
                Value resolvedValue = methodExecutionState.getValueCreator().createNewValue(
                        fieldStackValue.getClassType(), null, null, null, fieldValueFromEnum
                );
                fieldStackValue.updateValue(resolvedValue);
            }
        }
    }

    /**
     * The default is a null-return value. Only when the owner's content is a POJO-only
     * UnknownObjectContent, and the field is known to have a setter-like method or a constructor
     * argument, does the field get a fresh value. That fresh value is also stored in the owner's
     * properties map under the field name.
     */
    private void resolveFromUnknownObject(ClassLoader classLoader, MethodExecutionState methodExecutionState,
                                          FieldStackValue fieldStackValue, Value ownerValue) {
        UnknownObjectContentUtil unknownObjectContentUtil = new UnknownObjectContentUtil(classLoader);
        Value newValue = methodExecutionState.getValueCreator().createNullReturnValue(
                fieldStackValue.getClassType(),
                fieldStackValue.getGenericType()
        );
        String fieldName = fieldStackValue.getReference();

        // An owner with no suggested content gets an empty UnknownObjectContent of its own value
        // type, so later reads of this owner find and extend the same content.
        if(ownerValue.getSuggestedContent() == null && ownerValue.getIxnevioType() == IxnevioType.UNKNOWN) {
            ownerValue.setSuggestedContent(
                    new UnknownObjectContent(
                            ownerValue.getValueType(),
                            new HashMap<>(), true, false
                    )
            );
            ownerValue.valueUpdated();
        }

        if (ownerValue.getSuggestedContent() instanceof UnknownObjectContent unknownObjectContent) {
            if (unknownObjectContent.isOnlyPojoFunctions()) {
                // The extra info is keyed by field name; a missing entry, or one with neither a
                // setter nor a constructor argument, keeps the null-return default.
                FieldProperties propertyAccessInfo = (FieldProperties) unknownObjectContentUtil.getExtraInfo(unknownObjectContent).getAllFields()
                        .get(fieldName);
                if (propertyAccessInfo != null &&
                        (propertyAccessInfo.isHasSetterOrEquivalent() || propertyAccessInfo.isHasConstructorArgument())) {
                    newValue = methodExecutionState.getValueCreator().createNewValue(
                            fieldStackValue.getClassType(),
                            fieldStackValue.getGenericType()
                    );
                    // Putting the value into the properties map ties it to the owner, so later
                    // reads of the same field on this owner can reach it; valueUpdated follows the
                    // mutation.
                    unknownObjectContent.getPropertiesMap().put(fieldName, newValue);
                    ownerValue.valueUpdated();
                }
            }
        }
        // This runs on every path, so the field always ends with either the null-return default or
        // the new value.
        fieldStackValue.updateValue(newValue);
    }

    /**
     * A public field is read directly and any other field through a getter descriptor from
     * ClassWrapper. The method returns null when the field is not found, when a non-public field
     * has no getter, or when reflection throws, and handle treats null as unresolved.
     */
    private Object readEnumFieldValue(ClassLoader classLoader, String className, Enum<?> enumValue, String fieldName) {
        ClassWrapper classWrapper = ClassWrapperCache.getClassWrapper(classLoader, className);
        Field field = classWrapper.getField(fieldName, true);
        if (field != null) {
            try {
                if (Modifier.isPublic(field.getModifiers())) {
                    return field.get(enumValue);
                } else {
                    PropertyDescriptor propertyDescriptor = classWrapper.getGetterDescriptor(fieldName, true);
                    if (propertyDescriptor != null) {
                        return propertyDescriptor.getReadMethod().invoke(enumValue);
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
