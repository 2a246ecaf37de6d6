/*
 * Records what the analysed code does to the fields of the target object, so that the target's
 * NewInstanceContent properties map holds the value each field ends up with. Both public methods
 * act only when the context's target object value has NewInstanceContent. They return true only
 * when they read from or wrote to that map, and false tells the caller the instruction was not
 * absorbed here. addSetDependencyForTargetFieldsWithSetterAvailable decides whether a direct field
 * write can be reproduced through a constructor parameter, a setter or a non-final field.
 * treatTargetGetterOrSetterFromSuper turns getter calls into reads of the map and setter calls
 * into writes to it.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;

import java.util.List;
import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TargetFieldInstructionHandlerUtil {

	/**
	 * Returns false when a constructor parameter with the field's name already covers the field,
	 * and also when the value cannot be recreated on the target.
	 */
	public static boolean addSetDependencyForTargetFieldsWithSetterAvailable(FieldStackValue fieldStackValue, MethodPathBuilderContext methodPathBuilderContext) {
		String fieldName = fieldStackValue.getReference();
		Value targetObjectValue = methodPathBuilderContext.getTargetObjectValue();
		if (targetObjectValue != null && targetObjectValue.getContent() instanceof NewInstanceContent newInstanceContent) {
			if(newInstanceContent.getParameters().stream().anyMatch(parameterExercised -> fieldName.equals(parameterExercised.getName()))) {
				return false;
			}
			Value fieldRealValue = fieldStackValue.getRealValue();
			IxnevioType ixnevioType = IxnevioType.getIxnevioType(fieldStackValue.getClassType());
			// Skips a NULL real value when the field's declared type maps to UNKNOWN or the real
			// value has no uuid.
			if((ixnevioType == IxnevioType.UNKNOWN || fieldRealValue.getUuid() == null) && (fieldRealValue.getIxnevioType() == IxnevioType.NULL)) {
				return false;
			}
			// The setter lookup uses the target value's own value type, not the class being
			// analysed.
			ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(targetObjectValue.getValueType());
			// A collection field is recorded only when a setter exists and its value is not a
			// private inner class or lambda.
			if(ixnevioType == IxnevioType.COLLECTION) {
				if(classWrapper.getSetterDescriptor(fieldName, true) == null || fieldRealValue.getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA) {
					return false;
				}
			} else if((fieldRealValue.getIxnevioType() == IxnevioType.NULL && classWrapper.getSetterDescriptor(fieldName, true) == null) ||
				List.of(IxnevioType.OBJECT,
					    IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA).contains(fieldRealValue.getIxnevioType()) &&
					    classWrapper.getSetterDescriptor(fieldName, true) == null && !fieldIsAvailableForTest(targetObjectValue.getValueType(), fieldName)) {
				// Because && binds tighter than ||, this is reached for a NULL value with no
				// setter, or for an OBJECT or PRIVATE_INNER_CLASS_OR_LAMBDA value with no setter
				// on a final field of the target class.
				return false;
			}
			// The stored value takes the IxnevioType of the field's declared class, not its own.
			// It is then put into the map by reference and replaces any earlier entry for that
			// field name.
			fieldRealValue.setIxnevioType(ixnevioType);
			fieldRealValue.valueUpdated();
			newInstanceContent.getPropertiesMap().put(fieldName, fieldRealValue);
			return true;
		}
		return false;
	}
  
	/**
	 * A field counts as usable when ClassWrapper does not report it as a final member of the
	 * class.
	 */
	private static boolean fieldIsAvailableForTest(String className, String fieldName) {
		return !ClassWrapper.isFinalMember(className, fieldName);
	}

	/**
	 * Handles only calls that are not resolved to a method declared in the class under analysis
	 * and that the class wrapper recognises as a getter or setter of a field that has both.
	 */
	public static boolean treatTargetGetterOrSetterFromSuper(MethodPathBuilderContext methodPathBuilderContext, MethodCallInstructionInternalMethod methodCallInstructionForInternalMethod) {
		ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(methodPathBuilderContext.getClassName());
		String methodName = methodCallInstructionForInternalMethod.getMethodName();
		if((methodCallInstructionForInternalMethod.getInternalMethodCalled() != null && Objects.equals(methodCallInstructionForInternalMethod.getInternalMethodCalled().getClassName(), methodPathBuilderContext.getClassName())) || !classWrapper.methodIsGetterOrSetterAndClassHasGetterAndSetterForField(methodName, true)) {
			return false;
		}
		// The field name is derived from the method name by the class wrapper, for example a
		// getter named getCount maps to its backing field.
		String fieldName = classWrapper.getFieldName(methodName, true);
		Value targetObjectValue = methodPathBuilderContext.getTargetObjectValue();
		if (targetObjectValue != null && targetObjectValue.getContent() instanceof NewInstanceContent newInstanceContent) {
			if(classWrapper.isGetter(methodName, true)) {
				//Next value call from the targetValue map of fields. If it doesn't exist create a new Map entry
				Value valueExpectedToBeReturned;
				// Lookup order is the properties map, then a constructor parameter with the same
				// name. When neither is found, a fresh value is created and stored, so two calls
				// to the same getter with no setter in between return the same Value.
				if(newInstanceContent.getPropertiesMap().containsKey(fieldName)) {
					valueExpectedToBeReturned = newInstanceContent.getPropertiesMap().get(fieldName);
				} else {
					valueExpectedToBeReturned = newInstanceContent.getParameters().stream()
							.filter(parameterExercised -> parameterExercised.getName().equals(fieldName))
							.map(ParameterExercised::getValue)
							.findFirst()
							.orElse(null);
				}
				if(valueExpectedToBeReturned == null) {
					valueExpectedToBeReturned = methodPathBuilderContext.getValueCreator().createNewValue(methodCallInstructionForInternalMethod.getReturnType().getKey(), methodCallInstructionForInternalMethod.getReturnType().getValue());
					newInstanceContent.getPropertiesMap().put(fieldName, valueExpectedToBeReturned);
				}
				// The getter's result becomes the real value of the call's return stack value,
				// which later instructions read.
				methodCallInstructionForInternalMethod.getReturnOfMethodCall().setRealValue(valueExpectedToBeReturned);
			} else { //setter
				if(methodCallInstructionForInternalMethod.getParameters().size() != 1) { //doesn't have the correct number of parameters
					return false;
				}
				StackValue parserStackValue = methodCallInstructionForInternalMethod.getParameters().get(0).getParserStackValue();
				if(methodPathBuilderContext.getMethodCalled().getName().equals(methodName)
						&& methodPathBuilderContext.getMethodCalled().getParameters().size() == 1
						&& parserStackValue.getClassType().equals(methodPathBuilderContext.getMethodCalled().getParameters().get(0).getParserStackValue().getClassType())
						&& methodCallInstructionForInternalMethod.isInheritedMethodCalled()) {
					//To deal with finding getter and setter for the method under test defined in the parent class. In this case always allow the method under test to be exercised
					return false;
				}
				// When the argument has no real value, a fresh one of its class and generic type
				// is created, so this path never puts null into the map.
				Value realValue = parserStackValue.getRealValue();
				if(realValue == null) {
					realValue = methodPathBuilderContext.getValueCreator().createNewValue(parserStackValue.getClassType(), parserStackValue.getGenericType());
				}
				newInstanceContent.getPropertiesMap().put(fieldName, realValue);
			}
			// True tells the caller that the call was absorbed into the target's property map.
			return true;
		} else {
			return false;
		}
	}
	
}
