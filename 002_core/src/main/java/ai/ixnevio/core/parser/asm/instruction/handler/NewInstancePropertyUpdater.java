/*
 * Records what code running on a new-instance receiver (a value whose content is
 * NewInstanceContent) does to that object's properties, storing results in the content's
 * properties map. setPropertyOnNewInstance handles a direct field store described by a
 * FieldStackValue. handleGetterOrSetterCall serves getter calls from the properties map, the
 * constructor parameters or a freshly created value, and records the single argument of setter
 * calls. Both methods return true only when they stored or resolved a property and false
 * otherwise. The only state they share is the class loader used for ClassWrapperCache lookups and
 * the receiver's mutable properties map.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import lombok.RequiredArgsConstructor;

import java.util.List;

@RequiredArgsConstructor
public class NewInstancePropertyUpdater {
    /**
     * Class loader passed to every type-kind and class-wrapper lookup, for both the receiver class
     * and the field classes.
     */
    private final ClassLoader classLoader;

    public boolean setPropertyOnNewInstance(FieldStackValue fieldStackValue, MethodExecutionState methodExecutionState) {
        String fieldName = fieldStackValue.getReference();
        Value thisValue = methodExecutionState.getThisValue();
        if (thisValue != null && thisValue.getContent() instanceof NewInstanceContent newInstanceContent) {
            // A field whose name matches a constructor parameter is not written: returning false
            // keeps the parameter as the source of that property instead of a properties-map
            // entry.
            if (newInstanceContent.getParameters().stream().anyMatch(p -> fieldName.equals(p.getName()))) {
                return false;
            }
            Value propertyValue = fieldStackValue.getValue();
            IxnevioType ixnevioType = IxnevioType.getIxnevioType(classLoader, fieldStackValue.getClassType());
            // && binds tighter than ||, so this reads (field type known and value has a uuid) or
            // (value is not NULL). For example, a NULL value with a uuid on a known field type
            // passes, while a NULL value without a uuid fails.
            if (ixnevioType != IxnevioType.UNKNOWN && propertyValue.getUuid() != null ||
                    propertyValue.getIxnevioType() != IxnevioType.NULL) {
                ClassWrapper classWrapper = ClassWrapperCache.getClassWrapper(classLoader, thisValue.getValueType());
                // Rejects the write when the receiver class has no setter descriptor for the field
                // and either the value is NULL, or it is an OBJECT or PRIVATE_INNER_CLASS value
                // stored into a final field (the double negation with isNotFinalField means
                // final).
                if (
                        propertyValue.getIxnevioType() == IxnevioType.NULL &&
                                classWrapper.getSetterDescriptor(fieldName, true) == null ||
                        List.of(IxnevioType.OBJECT, IxnevioType.PRIVATE_INNER_CLASS)
                                .contains(propertyValue.getIxnevioType()) &&
                                classWrapper.getSetterDescriptor(fieldName, true) == null &&
                                !isNotFinalField(thisValue.getValueType(), fieldName)
                ) {
                    return false;
                }
                // The stored value takes the declared field type's kind before it is notified and
                // placed in the map, so later reads see the field's type rather than the value's
                // original one.
                propertyValue.setIxnevioType(ixnevioType);
                propertyValue.valueUpdated();
                newInstanceContent.getPropertiesMap().put(fieldName, propertyValue);
                return true;
            }
        }
        return false;
    }

    private boolean isNotFinalField(String valueType, String fieldName) {
        return !ClassWrapper.isFinalMember(this.classLoader, valueType, fieldName);
    }

    /**
     * The class wrapper comes from the class being executed, not from the receiver value's type as
     * in setPropertyOnNewInstance.
     */
    public boolean handleGetterOrSetterCall(MethodExecutionState methodExecutionState, MethodCallInstructionInternalMethod methodCall) {
        ClassWrapper classWrapper = ClassWrapperCache.getClassWrapper(classLoader, methodExecutionState.getCompleteClassName());
        String methodName = methodCall.getMethodName();
        // Only methods recognised as getter or setter, on a class that has both a getter and a
        // setter for the field, are handled; anything else returns false.
        if (classWrapper.methodIsGetterOrSetterAndClassHasGetterAndSetterForField(methodName, true)) {
            String fieldName = classWrapper.getFieldName(methodName, true);
            Value thisValue = methodExecutionState.getThisValue();
            if (thisValue != null && thisValue.getContent() instanceof NewInstanceContent newInstanceContent) {
                if (classWrapper.isGetter(methodName, true)) {
                    Value resultValue;
                    // A getter is resolved in order: the properties map, then a constructor
                    // parameter with the same field name, then a new value of the call's return
                    // type. The new value is cached in the map, so repeated getter calls return
                    // the same value.
                    if (newInstanceContent.getPropertiesMap().containsKey(fieldName)) {
                        resultValue = newInstanceContent.getPropertiesMap().get(fieldName);
                    } else {
                        resultValue = newInstanceContent.getParameters().stream().filter(p -> p.getName().equals(fieldName))
                                .map(ParameterExercised::getValue).findFirst().orElse(null);
                    }
                    if (resultValue == null) {
                        resultValue = methodExecutionState.getValueCreator().createNewValue(
                                methodCall.getReturnType().getKey(),
                                methodCall.getReturnType().getValue()
                        );
                        newInstanceContent.getPropertiesMap().put(fieldName, resultValue);
                    }
                    methodCall.getReturnOfMethodCall().updateValue(resultValue);
                } else {
                    // A setter call must have exactly one argument; otherwise the call is left to
                    // the caller.
                    if (methodCall.getParameters().size() != 1) {
                        return false;
                    }
                    StackValue stackValue = methodCall.getParameters().get(0).getParserStackValue();
                    // Not recorded: a static call whose name and single parameter type match the
                    // method now executing, for example a static setX(int) reached while executing
                    // setX(int).
                    if (methodExecutionState.getMethodInformation().getName().equals(methodName) &&
                            methodExecutionState.getMethodInformation().getParameters().size() == 1 &&
                            stackValue.getClassType().equals(methodExecutionState.getMethodInformation().getParameters().get(0)
                                    .getParserStackValue().getClassType()) &&
                            methodCall.isStaticCall()) {
                        return false;
                    }
                    Value propertyValue = stackValue.getValue();
                    // With no value on the argument's stack slot, a fresh value is built from its
                    // declared class and generic type, so the map never holds null for a set
                    // field.
                    if (propertyValue == null) {
                        propertyValue = methodExecutionState.getValueCreator().createNewValue(
                                stackValue.getClassType(), stackValue.getGenericType()
                        );
                    }
                    newInstanceContent.getPropertiesMap().put(fieldName, propertyValue);
                }
                return true;
            }
        }
        return false;
    }
}
